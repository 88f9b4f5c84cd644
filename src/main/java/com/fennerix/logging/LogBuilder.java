/*
 * Builds one debug message: each p call appends a space and key=value, with a null value written
 * as null, and nothing reaches the logger until log is called.
 */
package com.fennerix.logging;

/**
 * Collects key=value parameters for one debug line.
 */
public class LogBuilder {

    private final org.apache.log4j.Logger logger;

    private final StringBuilder line;

    LogBuilder(org.apache.log4j.Logger logger, String message) {
        this.logger = logger;
        this.line = new StringBuilder(message);
    }

    public LogBuilder p(String key, Object value) {
        line.append(' ').append(key).append('=').append(value);
        return this;
    }

    public void log() {
        logger.debug(line.toString());
    }
}
