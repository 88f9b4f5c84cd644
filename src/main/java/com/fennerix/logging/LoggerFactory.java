/*
 * Creates a Logger that wraps the log4j logger named for the given class.
 */
package com.fennerix.logging;

public class LoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(org.apache.log4j.Logger.getLogger(clazz));
    }
}
