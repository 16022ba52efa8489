/*
 * Message keys for cache errors; each value is the key itself, looked up in the cache resource
 * bundle.
 */
package oracle.imaging.resources;

public interface CacheStringKeys {

    public static final String CONFIG_SAVE_FAILED = "CONFIG_SAVE_FAILED";
    public static final String CONFIG_FILE_NOT_FOUND = "CONFIG_FILE_NOT_FOUND";
    public static final String ERROR_LOADING_STORAGE = "ERROR_LOADING_STORAGE";
}
