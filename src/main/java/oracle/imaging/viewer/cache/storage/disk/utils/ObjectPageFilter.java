package oracle.imaging.viewer.cache.storage.disk.utils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * FilenameFilter implementation that is used to filter different extensions of the disk cache page
 */
public class ObjectPageFilter implements FilenameFilter
{    
    /**
     * Determines whether file should be filtered out.
     * 
     * @param dir - Directory
     * @param name - File name
     */
    public boolean accept ( File dir, String name )
    {
        // accept only ".png" and ".cry" page files
        String checkName = name.toLowerCase();
        
        // Case-insensitive, so ".PNG" and ".Cry" pages are accepted too. Every other file in the
        // directory is rejected.
        if ( !checkName.endsWith(".png") && !checkName.endsWith(".cry"))
        {
            return false;
        }

        return true;
    }
}
