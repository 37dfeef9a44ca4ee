/* Stand-in of the host platform: a log that hands on to slf4j. */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log {
    private final Logger logger;

    Log(Class<?> cls) {
        logger = LoggerFactory.getLogger(cls);
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void warn(String format, Object... args) {
        logger.warn(format, args);
    }

    public void error(String format, Object... args) {
        logger.error(format, args);
    }

    public void error(String message, Throwable e) {
        logger.error(message, e);
    }
}
