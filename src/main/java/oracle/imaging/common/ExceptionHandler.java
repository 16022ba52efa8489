package oracle.imaging.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles exceptions that are not passed on to the caller.
 */
public class ExceptionHandler {
    private static final Logger logger = Logger.getLogger(ExceptionHandler.class.getName());

    public static void logAndIgnoreException(Exception e) {
        logger.log(Level.WARNING, e.getMessage(), e);
    }
}
