package com.fennerix.logging;

/**
 * Writes through the log4j logger of the class it was created for.
 */
public class Logger {

    private final org.apache.log4j.Logger logger;

    Logger(org.apache.log4j.Logger logger) {
        this.logger = logger;
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void debug(String message, Throwable t) {
        logger.debug(message, t);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }

    /**
     * @return a builder that writes the message and the parameters given to it as one debug line
     */
    public LogBuilder debugp(String message) {
        return new LogBuilder(logger, message);
    }
}
