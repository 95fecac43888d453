/*
 * Stand-in for the platform's log, handed on to SLF4J (written to standard error).
 */
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void error(Throwable error) {
        logger.error(error.toString(), error);
    }
}
