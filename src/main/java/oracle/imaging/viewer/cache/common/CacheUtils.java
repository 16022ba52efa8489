/*
 * Shared logging helpers for the cache code. Messages are given as keys that are resolved through
 * the cache resource bundle by its class name, with overloads for plain, parameterized and
 * exception messages.
 */
package oracle.imaging.viewer.cache.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.resources.CacheStrings;

public class CacheUtils {
    public static final String MESSAGE_LOGGER = "oracle.imaging.service.vc";

    /**
     * Logger.getLogger returns the same instance for the same name, so this logger and
     * createLogger's result are one object.
     */
    public static final Logger logger = Logger.getLogger(MESSAGE_LOGGER);

    public static Logger createLogger() {
        return Logger.getLogger(MESSAGE_LOGGER);
    }

    /**
     * Source class and method are given explicitly, so log records do not depend on stack
     * inference.
     */
    public static synchronized void logBundleMessage(Level logLevel, Class sourceClass, String sourceMethod, String messageId) {
        logger.logrb(logLevel, sourceClass.getName(), sourceMethod, CacheStrings.class.getName(), messageId);
    }

    public static synchronized void logBundleMessage(Level logLevel, Class sourceClass, String sourceMethod, String messageId, Object... params) {
        logger.logrb(logLevel, sourceClass.getName(), sourceMethod, CacheStrings.class.getName(), messageId, params);
    }

    /**
     * The exception is passed as the record's Throwable, so its stack trace is logged alongside
     * the localized message.
     */
    public static synchronized void logBundleMessage(Level logLevel, Class sourceClass, String sourceMethod, String messageId, Exception e) {
        logger.logrb(logLevel, sourceClass.getName(), sourceMethod, CacheStrings.class.getName(), messageId, e);
    }
}
