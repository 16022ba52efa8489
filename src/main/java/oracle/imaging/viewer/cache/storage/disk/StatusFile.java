package oracle.imaging.viewer.cache.storage.disk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.RenderingException;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectID;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.common.CacheUtils;
import oracle.imaging.viewer.cache.repository.CacheRepository;
import oracle.imaging.viewer.cache.repository.RepositoryFactory;
import oracle.imaging.viewer.cache.storage.disk.utils.ObjectDiskUtils;

/**
 * Class that manages the "object.state" file for all objects stored on disk.
 * <p>
 * The status file will be stored alongside the objects and manages the following data.
 * <li> CacheObjectStatus
 * <li> CacheObjectStatus last update time
 * <li> Page count
 * <li> Version of the file header
 * <p>
 * This class is not thread-safe.
 */
public class StatusFile
{
    public static final String STATUS_FILE_NAME = "object.state";

    private static final String VERSION_2 = "VERSION:2";
    
    protected Logger logger = CacheUtils.createLogger();
    
    protected File statusFile;
    protected RandomAccessFile statusFileStream;
    
    // Current state of the Object
    protected CacheObjectStatus currentStatus;
    protected String docDirectory;
    // Last update time of the state of the Object
    protected Date lastUpdateTime = new Date();
    protected CacheObjectID cacheObject = new CacheObjectID();
    protected int pageCount = 0;
    protected boolean lockAttained = false;

    /**
     * Static map keyed by document ID, shared across all StatusFile instances in this JVM. Only
     * the caller that inserts a key refreshes that document's timestamp; any concurrent caller for
     * the same document skips the refresh instead of waiting.
     */
    protected static ConcurrentHashMap<String, Object> currentModifyList = new ConcurrentHashMap<String, Object>();
    
    /**
     * Placeholder value for currentModifyList, where only the keys matter.
     */
    protected static final Object PRESENT_DUMMY = new Object();

	/**
	 * Constructs a StatusFile object given the CacheObjectID and an optional lock.<br>
	 * <br>
	 * @param cacheObject
	 * @param lock
	 */
    public StatusFile(CacheObjectID cacheObject, Boolean lock)
    {
    	this.cacheObject = cacheObject;
        // The stream is opened "rw" only when locking, because tryLock on a read-only channel
        // throws. readValues runs last, so the status it reads, or NOT_CACHED for a missing or
        // empty file, is what callers see.
        openFile(cacheObject, lock);
        if(lock)
        {
            createLock();
        }
    	readValues();
    }
    
    /** 
     * Return the CacheObjectStatus of this Object.<br>
     * <br>
     * @return Current status of the Object
     */
    public CacheObjectStatus getCurrentStatus()
    {
        return currentStatus;
    }

    /** 
     * Set the cache status of the Object.<br>
     * <br>
     * @param state Value to be assigned to status
     * @throws RenderingException 
     */
    public void setCurrentStatus(CacheObjectStatus state) throws RenderingException
    {
        this.currentStatus = state;
        
        // Every status change is written at once and also moves lastUpdateTime to now. A write
        // failure is thrown here.
        writeValues(false);
    }
    
    /** 
     * Get the Last updated time of the object had in the Cache.<br>
     * <br>
     * @return Last update time
     */
    public Date getLastUpdateTime()
    {
    	return lastUpdateTime;
    }
    
    /** 
     * Set the Last updated time of the object to current cache time.<br>
     * <br>
     * @param cacheObjectID
     * @throws RenderingException 
     */
    public static void setLastUpdateTime(CacheObjectID cacheObjectID) throws RenderingException
    {
        // put returns null only for the first caller, so a second concurrent call for the same
        // document returns without touching the file.
        Object previousEntry = currentModifyList.put(cacheObjectID.getDocumentID(), PRESENT_DUMMY);
        if(previousEntry == null)
        {
            // modify the time now
            StatusFile cacheFile = new StatusFile(cacheObjectID, true);
            
            long cacheUpdateTime = System.currentTimeMillis();
            long docUpdateTime = cacheFile.getLastUpdateTime().getTime();
            
            // The hour count is truncated, so 23h59m gives 23 and no write. The file is therefore
            // rewritten at most about once a day per document.
            long hoursSinceLastModified = TimeUnit.MILLISECONDS.toHours(cacheUpdateTime - docUpdateTime);
            
            if(hoursSinceLastModified >= 24)
            {
                // Only if we hold the lock and the cache status is not currently
                // in PROCESSING then we update the file for new timestamp
                if(cacheFile.lockAttained && cacheFile.currentStatus != CacheObjectStatus.PROCESSING)
                {
                    // Failure is ignored because this write only refreshes the timestamp.
                    cacheFile.writeValues(true);
                }
            }
            
            // Closing the stream also closes its channel, which releases the file lock taken in
            // the constructor.
            cacheFile.close();
            
            // remove the cache map key
            currentModifyList.remove(cacheObjectID.getDocumentID());
        }
    }
    
    /** 
     * Get the page count of the object
     * 
     * @return the page count of the object.
     */
    public int getPageCount()  
    {
        return pageCount;
    }
    
    /** 
     * Set the page count of the object.<br>
     * <br>
     * @param count Page Count of the Object
     * @param currentStatus
     * @throws RenderingException
     */
    public void setPageCount(int count, CacheObjectStatus currentStatus) throws RenderingException  
    {
        // The page count is persisted only by the write inside setCurrentStatus.
        pageCount = count;
        
        setCurrentStatus(currentStatus);
    }
    
    /**
     * Close the file represented by this StatusFile object.
     */
    public void close()
    {
        // Safe to call twice: the stream is nulled and the lock flag cleared even if close fails.
        if(statusFileStream != null)
        {
            try
            {
                statusFileStream.close();
            }
            catch (IOException e)
            {
                // Since we failed to close the file, lets log the exception
                logger.log(Level.FINE, "Failed to close file stream " + statusFile.getAbsolutePath(), e);
            }
            finally
            {
                statusFileStream = null;
                lockAttained = false;
            }
        }
    }
    
    /**
     * Mode "rw" creates an absent file, which is then empty. Mode "r" fails on an absent file and
     * leaves the stream null. Parent directories are created in either mode.
     */
    protected void openFile(CacheObjectID cacheObject, boolean lock)
    {
        if(statusFileStream != null)
        {
            // close current file stream
            close();
        }
        
        // open the file stream
        try
        {
            // get the repository configuration
            CacheRepository repository = RepositoryFactory.loadRepository();
            
            // get the directory path for the object file
            docDirectory = ObjectDiskUtils.getPathStringForObject(cacheObject, repository.getCachePath());
            
            // create the "object.state" file.
            statusFile = new File(docDirectory + File.separator + getFileName());
            
            // create the necessary directories
            File parentDir = statusFile.getParentFile();
            if(!parentDir.exists())
            {
                parentDir.mkdirs();
            }
            
            // open the status file
            statusFileStream = new RandomAccessFile(statusFile, (lock ? "rw" : "r"));
        }        
        catch(Exception e)
        {
            // The message key is the format string, with the file path, or the directory if the
            // path was never built, as its argument.
            String eMsg = String.format(Locale.getDefault(), "TCM-92702",
                    statusFile != null ? statusFile.getAbsolutePath() : docDirectory);
            logger.log(Level.INFO, eMsg, e);
            
            // assume that the file was not available
            this.currentStatus = CacheObjectStatus.PROCESSING;
        }
    }
    
    protected String getFileName()
    {
        // keeping this simple for now
        return STATUS_FILE_NAME;
    }
    
    /**
     * Reads the status file values into the class<br>
     * If the version is VERSION_2 then the next long is the header integrity time stamp
     */
    protected void readValues()
    {
        try
        {
            // A zero-length file is one just created by an "rw" open and holds no record yet.
            if(statusFileStream != null && statusFileStream.length() != 0)
            {
                statusFileStream.seek(0);
                
                // read the file version - this is stored as a UTF string
                String version = statusFileStream.readUTF();
                
                // check which version are we in
                if(version.equals(VERSION_2))
                {
                    // get the time stamp which needs to be matched up 
                    // with the last update time to get the header integrity
                    Date integrityCheck = new Date(statusFileStream.readLong());
                    
                    // get the cache object
                    cacheObject.setDocumentID(statusFileStream.readUTF());
                    
                    // read the current status
                    currentStatus = CacheObjectStatus.valueOf(statusFileStream.readUTF());
                    
                    // read the page count
                    pageCount = statusFileStream.readInt();
                    
                    // read the last update time
                    lastUpdateTime.setTime(statusFileStream.readLong());
                    
                    // validate the header integrity check value.
                    // if different then currently in processing state
                    if(!integrityCheck.equals(lastUpdateTime))
                    {
                        // The leading stamp is written first and the trailing one last. An
                        // interrupted write leaves them unequal, so the record is treated as still
                        // being processed.
                        this.currentStatus = CacheObjectStatus.PROCESSING;
                        
                        logger.log(Level.WARNING, "Cache status file integrity is invalid: " + statusFile.getAbsolutePath() +
                                " \nIf the problem persists delete the specified cache file and reload document to resolve.");
                    }
                }                
                else
                {
                	// Older version has no version header - the first value is the document
            		// set the current document
                	cacheObject.setDocumentID(version);
                	
                	// set the current status
                    currentStatus = CacheObjectStatus.valueOf(statusFileStream.readUTF());
                    
                    // set the last update time
                    lastUpdateTime.setTime(statusFileStream.readLong());
                    
                    // set the page count
                    pageCount = statusFileStream.readInt();
                }
            }
            else
            {
                // for initial file creation, lets set this to NOT_CACHED
                currentStatus = CacheObjectStatus.NOT_CACHED; 
            }
        }
        catch (Exception e)
        {
            // Any read failure, such as a truncated file or an unknown status name, is treated as
            // PROCESSING.
            this.currentStatus = CacheObjectStatus.PROCESSING;
        }
        
        if(logger.isLoggable(Level.FINEST))
        {
            logger.finest("StatusFile read: " + statusFile.getPath() 
                    + " \n  DocumentID: " + cacheObject.getDocumentID()
                    + " \n  CurrentStatus: " + currentStatus
                    + " \n  LastUpdateTime: " + lastUpdateTime.toString()
                    + " \n  pageCount: " + pageCount);
        }
    }
    
    /**
     * Writes the values to the status file in the VERSION_2 format<br>
     *  -The last update time is written both before and after the data for the integrity check
     * @param ignoreException whether a write failure is silently ignored
     * @throws RenderingException 
     */
    protected void writeValues(boolean ignoreException) throws RenderingException
    {
        try 
        {
            // set the last updated time to activate the integrity check code
            lastUpdateTime = new Date();
            
            if(logger.isLoggable(Level.FINE))
            {
                logger.fine("StatusFile write: " + statusFile.getPath() 
                        + " \n  DocumentID: " + cacheObject.getDocumentID()
                        + " \n  CurrentStatus: " + currentStatus
                        + " \n  LastUpdateTime: " + lastUpdateTime.toString()
                        + " \n  pageCount: " + pageCount);
            }
            
            // start writing from the beginning
            statusFileStream.seek(0);
            
            // write the version string
            statusFileStream.writeUTF(VERSION_2);
            
            // write the time stamp which needs to be matched up 
            // with the last update time to get the header integrity
            statusFileStream.writeLong(lastUpdateTime.getTime());
            
            // Set the latest cache object
            statusFileStream.writeUTF(cacheObject.getDocumentID());
            
            // Set the document status
            statusFileStream.writeUTF(currentStatus.toString());
            
            // Write the page count
            statusFileStream.writeInt(pageCount);
            
            // Write the last update time again for integrity check
            statusFileStream.writeLong(lastUpdateTime.getTime());
        }
        catch (Exception e)
        {
            if (!ignoreException)
            {
                throw new RenderingException(Locale.getDefault(), e, "TCM-92705", new Object[] {statusFile.getAbsolutePath()});
            }
        }
    }
    
    private void createLock()
    {
        try
        {
            // trying to lock the whole file; null when another process holds it
            lockAttained = (statusFileStream.getChannel().tryLock() != null);
        }
        catch (Exception e)
        {
            this.currentStatus = CacheObjectStatus.PROCESSING;
        }
    }
    
    public boolean isLockAttained()
    {
        return lockAttained;
    }
    
    public void setLockAttained(boolean lockAttained)
    {
        this.lockAttained = lockAttained;
    }
}
