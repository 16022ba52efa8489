package oracle.imaging.viewer.cache.cachedobject;

/**
 * The kinds of object kept in the cache for a document version.
 */
public enum CacheObjectType {
    DOCUMENT_PAGE,
    ANNOTATION
}
