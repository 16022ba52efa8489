package oracle.imaging.viewer.cache.storage.disk.utils;

import java.io.File;
import java.util.Locale;

import oracle.imaging.RenderingException;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectID;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectType;

/**
 * Utility class that assists in the file IO of various cache objects.
 */
public class ObjectDiskUtils
{
	/**
     * @return A file object for the directory of the given cache object (maybe root annotation, page, etc.).
     */
    public static File getFileForObjectDir(CacheObjectID cacheObject, String cachePath) throws RenderingException
    {
        // Only builds the path; nothing is created or checked on disk.
        String objectPath = getPathStringForObject(cacheObject, cachePath);
        
        File objectDirFile = new File(objectPath);
        return objectDirFile;
    }
	
    /**
     * @param documentID
     * @return The path of the ".info" file of the given document version.
     * @throws RenderingException 
     */
    public static String getPathStringForObjectInfo(String documentID, long version, String cachePath) throws RenderingException 
    {
        // The page and type do not affect the directory, which depends only on document ID and
        // version.
        String objectPath = getPathStringForObject(new CacheObjectID(documentID, CacheObjectType.DOCUMENT_PAGE, 1, version), cachePath);
        String infoPath = objectPath + File.separator + documentID + ".info";
        
        return infoPath;
    }
    
	/**
     * @return The directory path string for the given document version. This path does not
     * contain the filename.
     * 
     * @throws RenderingException.
     */
    public static String getPathStringForObject(CacheObjectID cacheObject, String cachePath) throws RenderingException
    {
        // Example: ID "12.IPM_1234", version 3 gives cachePath/012/IPM/001/234/ver3 with "/" as
        // the separator. The application ID is the part before the first "."; the document number
        // is everything after the first "_".
        String docId = cacheObject.getDocumentID();
        
        // get the application id
        int appIdSep = docId.indexOf(".");
        if (appIdSep == -1)
        {
            throw new RenderingException(Locale.getDefault(), "TCM-92708", new Object[] {docId});
        }

        StringBuilder appIdStr = new StringBuilder(docId.substring(0, appIdSep));
        addSeparators(appIdStr);

        // get the document number
        int docNumSep = docId.indexOf("_");
        if (docNumSep == -1)
        {
            throw new RenderingException(Locale.getDefault(), "TCM-92708", new Object[] {docId});
        }

        StringBuilder docNumStr = new StringBuilder(docId.substring(docNumSep + 1, docId.length()));
        addSeparators(docNumStr);

        // Checked after the ID is parsed, so a malformed ID is reported as TCM-92708 first.
        if(cachePath == null || cachePath.isEmpty())
        {
            throw new RenderingException(Locale.getDefault(), "TCM-92743", new Object[]{});
        }
        
        // get the cache path
        StringBuilder fullPath = new StringBuilder(cachePath);
        // Avoids a doubled separator when cachePath already ends with one.
        appendSeparator(fullPath);
        
        // add the application path
        fullPath.append(appIdStr);
        
        // add the IPM folder
        fullPath.append(File.separator + "IPM" + File.separator);
        
        // add the document id path
        fullPath.append(docNumStr);
        
        appendSeparator(fullPath);
        
        // add the document version
        fullPath.append("ver");
        fullPath.append(cacheObject.getVersion());

        return fullPath.toString();
    }
    
	/**
     * @return The path of the file holding the given cache object.
     * @throws RenderingException 
     */
    public static String getPathForObjectFile(CacheObjectID cacheObject, String cachePath) throws RenderingException
    {
        StringBuilder fullPath = new StringBuilder(getPathStringForObject(cacheObject, cachePath));
        
        fullPath.append(File.separator);
        fullPath.append(cacheObject.getDocumentID());
        
        switch(cacheObject.getObjectType())
        {
        case DOCUMENT_PAGE:
            fullPath.append(".p");
            // Page 1 is ".p0.png". Page n > 1 is n-1 as at least five lowercase hex digits, e.g.
            // page 2 gives ".p00001.png" and page 17 gives ".p00010.png".
            if(cacheObject.getPageNumber() == 1)
            {
                fullPath.append("0");
                fullPath.append(".png");
            }
            else
            {
                String paddedPageNB = String.format("%05x", cacheObject.getPageNumber() - 1) + ".png";
                fullPath.append(paddedPageNB);
            }
            break;
            
        case ANNOTATION:
            fullPath.append(".ann");
            break;      
            
        default:
            break;
        }
        
        return fullPath.toString();
    }
    
	/**
     * Deletes the empty directories from the given cacheObject's directory up towards the cache root.
     * @param cacheObject - Description of the data object to remove from the cache.
     * @throws RenderingException
     */
    public static void cleanupEmptyObjectDir(CacheObjectID cacheObject, String cachePath) 
    throws RenderingException
    {
        // keep a reference to the cache root directory
        File cacheRootDir = new File(cachePath);
        
        
        // get the file for the cache object directory
        File objectFileDir = getFileForObjectDir(cacheObject, cachePath);
        
        // Walks upward, deleting empty directories. It stops at the first non-empty one or at the
        // cache root, which itself is never deleted.
        while (!cacheRootDir.equals(objectFileDir))
        {        
            // get a list of all files in the object's directory
            File[] files = objectFileDir.listFiles();
                    
            // listFiles returns null for a missing or unreadable directory, which counts as empty
            // here.
            int ndx = (files == null) ? 0 : files.length;
                  
            if (ndx > 0)
            {
                // done as soon as we hit a non-empty directory
                break;
            }
            else
            {
                // delete the empty directory
                objectFileDir.delete();
            }
            
            // set the directory back to its parent directory
            objectFileDir = objectFileDir.getParentFile();
        }
    }
	
	/**
     * Performs no action.
     */
    public static void deleteObjectFiles(String objectPath, String cachePath) 
    {
    }
	
    /**
     * Inserts a separator after every 3 digits of an ID.  Also pad 0's to multiples of 3
     * @param str
     */
    private static void addSeparators(StringBuilder str)
    {
        // Left-pads to a multiple of three digits, e.g. "1234" (length 4) gets two zeros to become
        // "001234".
        int padCount = str.length() % 3;
        if(padCount != 0 )
        {
            padCount = 3 - padCount;
            
            for(int padIndex = 0; padIndex < padCount; padIndex++)
            {
                str.insert(0, "0");
            }
        }
        
        // Steps by 4 because each three-digit group plus its inserted one-character separator is
        // four characters. "001234" becomes "001/234".
        for(int strIndex = 3; (strIndex < str.length()); strIndex += 4)
        {
            str.insert(strIndex, File.separator);
        }
    }  
    
    /**
     * Appends a separator to the end of a string
     * @param str
     */
    private static void appendSeparator(StringBuilder str)
    {
        // Appends only when the last character is not already a separator.
        if ( str.lastIndexOf ( File.separator ) != str.length ()-1 ) {
            
            // append
            str.append(File.separator);
        }
    }
}
