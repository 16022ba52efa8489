package oracle.imaging.viewer.cache.cachedobject;

/**
 * The states of an object in the cache, as kept in its status file.
 */
public enum CacheObjectStatus {
    NOT_CACHED,
    QUEUED_FOR_PROCESSING,
    PROCESSING,
    IN_CACHE,
    ERROR,
    TIMEOUT
}
