/*
 * Times a named operation in milliseconds and logs the elapsed time at FINEST through the cache
 * logger. Timing starts at construction unless disabled, and stop logs only while running.
 */
package oracle.imaging.viewer.cache.common;

import java.util.logging.Logger;

public class OperationStopwatch {
    private Logger operationLogger = CacheUtils.createLogger();
    private String operationName;
    private long startTime;
    /**
     * Guards stop so that only a started watch produces a timing line.
     */
    private boolean started = false;

    public OperationStopwatch(String operation) {
        operationName = operation;
        started = true;
        startTime = System.currentTimeMillis();
    }

    public OperationStopwatch(String operation, boolean startNow) {
        operationName = operation;
        if (startNow) {
            started = true;
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Restarting a running watch first logs the time of the run in progress, so no run is silently
     * dropped.
     */
    public void start() {
        if (started) {
            stop();
        }

        started = true;
        startTime = System.currentTimeMillis();
    }

    public void stop() {
        if (started) {
            // For example, a start at 1000 ms and a stop at 1250 ms log "took 250ms".
            long opTimeMs = System.currentTimeMillis() - startTime;
            operationLogger.finest("Cache Timing: " + operationName + " took " + opTimeMs + "ms to complete");
        }

        started = false;
    }
}
