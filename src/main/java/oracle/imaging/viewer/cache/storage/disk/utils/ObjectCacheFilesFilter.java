package oracle.imaging.viewer.cache.storage.disk.utils;

import java.io.File;
import java.io.FilenameFilter;

import oracle.imaging.viewer.cache.storage.disk.StatusFile;

/**
 * FilenameFilter implementation that accepts all of the object's cache files.
 * The only file to be excluded from the filter is the object.state file.
 */
public class ObjectCacheFilesFilter implements FilenameFilter
{
    /**
     * Determines whether file should be filtered out.
     * 
     * @param dir - Directory
     * @param name - File name
     */
    public boolean accept ( File dir, String name )
    {
        // accept all files except the object.state file
        if ( name.indexOf ( StatusFile.STATUS_FILE_NAME ) == -1 )
        {
            // This is a substring match, so any name containing "object.state" anywhere is
            // excluded.
            return true;
        }

        return false;
    }
}
