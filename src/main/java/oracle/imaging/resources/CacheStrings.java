/*
 * Resource bundle that maps each cache message key to its English text, so loggers can pass a key
 * and get readable text.
 */
package oracle.imaging.resources;

import java.util.ListResourceBundle;

public class CacheStrings extends ListResourceBundle implements CacheStringKeys {

    @Override
    protected Object[][] getContents() {
        return contents;
    }

    /**
     * Each row pairs a key from the interface with its message; a key missing here fails lookup at
     * log time.
     */
    private static final Object[][] contents = {

        {CONFIG_SAVE_FAILED, "The cache configuration could not be saved"},
        {CONFIG_FILE_NOT_FOUND, "The cache config file could not be found"},
        {ERROR_LOADING_STORAGE, "Failed to load the storage interface"}
    };
}
