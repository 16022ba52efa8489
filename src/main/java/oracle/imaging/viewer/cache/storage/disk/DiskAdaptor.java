package oracle.imaging.viewer.cache.storage.disk;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.imageio.ImageIO;

import oracle.imaging.RenderingException;
import oracle.imaging.security.opss.CSFManager;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectID;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectType;
import oracle.imaging.viewer.cache.cachedobject.PageInfo;
import oracle.imaging.viewer.cache.common.CacheUtils;
import oracle.imaging.viewer.cache.common.OperationStopwatch;
import oracle.imaging.viewer.cache.repository.CacheRepository;
import oracle.imaging.viewer.cache.repository.RepositoryFactory;
import oracle.imaging.viewer.cache.storage.CacheStorageInterface;
import oracle.imaging.viewer.cache.storage.disk.utils.ObjectCacheFilesFilter;
import oracle.imaging.viewer.cache.storage.disk.utils.ObjectDiskUtils;
import oracle.imaging.viewer.cache.storage.disk.utils.ObjectPageFilter;
import oracle.security.jps.service.credstore.PasswordCredential;

import org.apache.commons.io.IOUtils;

/**
 * This class implements the CacheStorageInterface to provide the document access 
 * and storage to a local repository for document.  In this implementation the
 * root of the directory structure is the cache path from the properties dialog.  The
 * cleanup deletes cache directories whose state file has not been touched within the
 * configured number of days.
 */
public class DiskAdaptor implements CacheStorageInterface
{
  private Logger logger = CacheUtils.createLogger();
  /**
   * Stays null until getCachePath or runCleanup loads it. Methods that read config directly rely
   * on one of those having run first in this instance.
   */
  private CacheRepository config;
  // use a lock to protect and prevent access to the same document during an operation
  private static Object _lock_ = new Object();
    
  /**
   * Call to run a cleanup on the cache repository.  Cache entries that
   * have been inactive for more than the number of days specified are deleted from
   * the disk.
   */
  @Override
  public void runCleanup()
  {
    try
    {
      // List to store the children of the cache root to be deleted
      List<String> expiredDirectories = new ArrayList<String>();
      
      // Initialize the repository if not already set up    
      if(config == null)
        config = RepositoryFactory.loadRepository();
      
      // Held as a long so the product below is computed in long arithmetic. For example, 30 days
      // gives 30 * 86,400,000 = 2,592,000,000 ms, which is beyond the int range.
      long cacheDays = config.getCacheDays();
      long maxAge = cacheDays * 24 * 60 * 60 * 1000;
      
      // get the path to the top from the repository  root
      String cachePath = config.getCachePath();
      
      // With no configured cache root there is nothing to scan, so cleanup silently does nothing.
      if(cachePath == null || cachePath.trim().length() == 0)
        return;
      
      // The scan and the deletes run under the class-wide lock, so two adaptors cannot clean up at
      // the same time. Only a RenderingException is caught below.
      synchronized(_lock_)
      {
        // load the expired directory list by looping through the current cache directory and checking
        // the current directory subtree for version directories with state files that are outside of the 
        // date / time window.
        populateExpiredDirectories(cachePath, expiredDirectories, maxAge);
        
        // actually remove the directories from disk
        if(!expiredDirectories.isEmpty())
        {
          for(int index = 0; index < expiredDirectories.size(); index++)
          {
            // Each entry is a directory whose status file is older than maxAge. Deleting one may
            // also remove its parents once they become empty.
            renameAndDeleteDirectory(expiredDirectories.get(index));
          }
        }      
      }
    }
    catch(RenderingException ex)
    {
      // log a minor error. The processing will continue
      logger.log(Level.FINE, "Error running cache cleanup", ex);
    }
  }

  /**
   * Method to return an input stream to the cached object.  The caller is responsible for
   * closing the stream after use.
   * @param objectID - CacheObjectID object that represents the identity of the object
   * @return InputStream to the object data.
   * @throws RenderingException if the document was not found or there was a problem in the 
   * cache to load up the document.
   */
  @Override
  public InputStream loadObject(CacheObjectID objectID) throws RenderingException
  {
    // get the exact path to the target item
    File cacheObj = new File(ObjectDiskUtils.getPathForObjectFile(objectID, getCachePath()));
    // Whether to decrypt depends on the .cry file existing, not on the encryption setting. A cache
    // written before the setting changed is therefore still readable.
    File cryptoObj = getCryptoFile(cacheObj);
    InputStream cryptoStream = null;
      
    // The encrypted stream is closed in finally only after Decrypt has read all of it into memory,
    // so the returned stream does not depend on the file. The plain-file stream is returned open
    // for the caller to close.
    try
    {
      // record the last access time of the object in its status file
      StatusFile.setLastUpdateTime(objectID);

      if(cryptoObj.exists())
      {
        cryptoStream = new BufferedInputStream(new FileInputStream(cryptoObj));
        return Decrypt(cryptoStream);      
      }
      
      // Plain text file, doesn't require decryption
      return new BufferedInputStream(new FileInputStream(cacheObj));
    }
    catch(FileNotFoundException e)
    {
      // set up an exception indicating an error loading the file
      throw new RenderingException(Locale.getDefault(), e, "TCM-92717", new Object[] {cacheObj.getAbsolutePath()});
    }
    finally
    {
      try
      {
        // Clean up temporary streams created in context of this method
        if(cryptoStream != null)
          cryptoStream.close();
      }
      catch(Exception ex)
      {
      }
    }
  }

  /**
   * Method to return the status of the current entry and access information for the
   * document entry in the document cache.
   * @param objectID - object ID to check for.  The document ID / version number and page number
   * are used to search the cache. 
   * @return object state for the requested item. The CacheObjectStatus enumeration provides
   * the values for the various states
   * @throws RenderingException if the object exists but is of an unrecognized format (not applicable for cached entries)
   */
  @Override
  public CacheObjectStatus getObjectState(CacheObjectID objectID) throws RenderingException
  {
    // start a stop watch to mark the event
    OperationStopwatch sw = new OperationStopwatch("Determine the cache state of object " + 
                                                              objectID.getDocumentID());
    StatusFile objStatus = null;
    try
    {
      // extract the status of the current entry out of the object.status file
      objStatus = new StatusFile(objectID, false);
      CacheObjectStatus status = objStatus.getCurrentStatus();
      
      // Must run before the encryption check below, because getCachePath is what loads config in a
      // fresh instance.
      File cacheObj = new File(ObjectDiskUtils.getPathForObjectFile(objectID, getCachePath()));
      
      // For the balance of this method, we check the equivalent encrypted file if we are using encryption
      if (config.getCacheUsingEncryption() && cacheObj.getName().endsWith(".png")) //$NON-NLS-1$
        cacheObj = getCryptoFile(cacheObj);
      
      // A status of IN_CACHE or ERROR is trusted without opening the file. Only other states lead
      // to probing the file contents.
      if(cacheObj.exists())
      {
        // our status overrides the file for in-cache so no need to check contents
        if(status == CacheObjectStatus.IN_CACHE)
          return CacheObjectStatus.IN_CACHE;
        
        // same goes for an error state - we don't take the state to be in
        // error until it has been directly set to error.
        if(status == CacheObjectStatus.ERROR)
          return CacheObjectStatus.ERROR;
        
        // now determine if the object file is really ready.
        return determineIfObjectReady(status, objectID, cacheObj);
            
      }
        
      // if the file doesn't exist return the current state
      // otherwise if the state is marked in cache we have a corruption issue
      // set the state to error.
      if(status == CacheObjectStatus.IN_CACHE)
        status = CacheObjectStatus.ERROR;
      // Reaching here means the file is missing. An IN_CACHE status without its file is downgraded
      // to ERROR, and any other status is returned unchanged.
      return status;
    }
    catch(RenderingException e)
    {
      // An exception with code TCM-92717 is reported as NOT_CACHED. Every other code propagates to
      // the caller.
      if (e.getExceptionCode().equals("TCM-92717")) //$NON-NLS-1$
        return CacheObjectStatus.NOT_CACHED;
      
      throw e;
    }
    finally
    {
      // free up resources
      if(objStatus != null)
        objStatus.close();
      
      sw.stop();
    }
  }


  /**
   * For a document and version, return the state recorded in its status file.
   * 
   * @param documentID - String document ID.  Calling code should validate the length of this ID.
   * @param docVersion - long representing the version of the document to check.
   * @return CacheObjectStatus value representing the state.
   * @throws RenderingException
   */
  @Override
  public CacheObjectStatus getDocumentState(String documentID, long docVersion) throws RenderingException
  {
    OperationStopwatch sw = new OperationStopwatch("Determine the cache state of document " + documentID);
    StatusFile objStatus = null;
    
    try
    {
      // A page-1 DOCUMENT_PAGE ID stands in for the whole document version when opening its status
      // file.
      CacheObjectID objectID = new CacheObjectID(documentID, CacheObjectType.DOCUMENT_PAGE, 1, docVersion);
      // Load up the status file and get the current state.
      objStatus = new StatusFile(objectID, false);

      CacheObjectStatus status = objStatus.getCurrentStatus();
      return status;
    }
    finally
    {
      if(objStatus != null)
        objStatus.close();
      
      sw.stop();
    }

  }

  /**
   * The file exists so we have to determine if it is really ready
   *     for use by opening it... if it opens with no error then it is probably ready, otherwise
   *     we change the returned state to be processing so the client knows to try again.
   */
  private CacheObjectStatus determineIfObjectReady(CacheObjectStatus currentStatus, 
                                                   CacheObjectID objectID, File cacheObj) throws RenderingException
  {
    // Only document pages are probed. Any other object type whose file exists counts as IN_CACHE.
    if(objectID.getObjectType() == CacheObjectType.DOCUMENT_PAGE)
    {
      InputStream cryptoStream = null;
      try
      {
        // If not caching for security, then we can use normal checks for image validity
        if (!config.getCacheUsingEncryption())
        {
          // ImageIO.read returns null when no reader recognizes the data. That is taken to mean
          // the image is still being written, so PROCESSING is returned.
          BufferedImage img = ImageIO.read(cacheObj);
          
          if(img != null)
            return CacheObjectStatus.IN_CACHE;
          
          // if the image is null, the object is still being processed
          return CacheObjectStatus.PROCESSING;
        }
        
        // Open the encrypted file to ensure it is readable
        cryptoStream = new BufferedInputStream(new FileInputStream(cacheObj));
        if(cryptoStream != null)
          return CacheObjectStatus.IN_CACHE;
        
        // if the stream is null, the object is still being processed
        return CacheObjectStatus.PROCESSING;
      }
      catch(IOException e)
      {
        // For IO exception check the cache status: if still processing that
        // state rules, otherwise set the state to ERROR.
        if(currentStatus == CacheObjectStatus.PROCESSING)
          return CacheObjectStatus.PROCESSING;
        
        // A read failure keeps PROCESSING if that was the recorded state, and otherwise marks the
        // object ERROR.
        return CacheObjectStatus.ERROR;      
      }
      finally
      {
        try
        {
          // Clean up temporary streams created in context of this method
          if(cryptoStream != null)
            cryptoStream.close();
        }
        catch(Exception ex)
        {
        }
      }     
    }
    
    // if the object was not a document then we can return in cache
    return CacheObjectStatus.IN_CACHE;
  }

  
  /**
   * Method to prep for caching of information.  This method will request
   * the storage subsytem to set up an entry / directory by the object.
   */
  @Override
  public void prepForCaching(CacheObjectID objectID) throws RenderingException
  {
    OperationStopwatch sw = new OperationStopwatch("Disk Adaptor prep cache dir");
    try
    {
      File targetDir = ObjectDiskUtils.getFileForObjectDir(objectID, getCachePath());
      // Permissions are set only on a directory this call creates, and only on the leaf. Parents
      // created by mkdirs keep the default permissions.
      if(!targetDir.exists())
      {
        if(!targetDir.mkdirs())
        {
          // No directory created.  This is a fatal creation repository error. 
          // Throw an exception and have the processing stop. 
          throw new RenderingException(Locale.getDefault(), "TCM-92707",
                                       new Object[] {targetDir.getAbsolutePath()});
        }
        // make the directory readable and writable by the owner
        targetDir.setReadable(true, true);
        targetDir.setWritable(true, true);      
      }
    }
    finally
    {
      sw.stop();
    }
  }

  /**
   * Return the temporary directory to use for transformation output
   * while the object is being cached.  This location is long lived and will be
   * associated with the document ID/version/page that is being transformed.
   */
  @Override
  public String getTransformTempDirectory(CacheObjectID objectID) throws RenderingException
  {
    // Transform output is written to the object's own cache path, so the temp directory is where
    // saveTempFilesToCacheStorage later finds the files.
    return ObjectDiskUtils.getPathStringForObject(objectID, getCachePath());
  }

  /**
   * Convert the cacheObj File object from a file with an extension such as .png
   * to a file with the same path and name which is suffixed with .cry
   * 
   * @param cacheObj - File indicating the clear text cache file
   * @return File indicating the equivalent encrypted file in the cache
   */
  private File getCryptoFile(File cacheObj)
  {
    if (cacheObj == null)
      return null;
    
    // Get the index of the "." separator, if any
    int index = cacheObj.getAbsolutePath().lastIndexOf("."); //$NON-NLS-1$
    // For example, /cache/d/3.png becomes /cache/d/3.cry. A path with no dot simply gets .cry
    // appended.
    String cryptoFilePath = (index > 0) ? cacheObj.getAbsolutePath().substring(0, index) + ".cry" : cacheObj.getAbsolutePath() + ".cry"; //$NON-NLS-1$ //$NON-NLS-2$
    
    File cryptoFile = new File(cryptoFilePath);
    return cryptoFile;
  }
   
  /**
   * Method to encrypt converted document files in the temporary path when
   * the cache is using encryption.
   */
  @Override
  public void saveTempFilesToCacheStorage(String tempPath, CacheObjectID objectID) throws RenderingException
  {
    // determine whether we are using encryption or not.
    Boolean useEncryption = config.getCacheUsingEncryption();
    
    // With encryption off this method leaves the transform output untouched.
    if (useEncryption)
    {
      // Make sure key is available, may need to auto-setup
      if (secKey == null && getKeystoreCredential() == null)
        throw new RenderingException(Locale.getDefault(), "TCM-92732", new Object[]{});
      
      // With encryption. Open the transform output directory.
      File storageDirectory = new File(tempPath);
      
      if(storageDirectory.exists())
      {
        File[] children = storageDirectory.listFiles();
          
        if(children == null || children.length == 0)
          return;
          
        // Go thru each cached file in the directory
        for(int index = 0; index < children.length; index++)
        {
          // only files of the form ".png" are encrypted
          if(children[index].isFile() && children[index].getAbsolutePath().endsWith(".png")) //$NON-NLS-1$
          {
            // Only .png files are converted. Other files in the directory stay as they are.
            File cacheObj = children[index];
            
            // Encrypt the file's contents in the cache, and save it to a file in the same place with the .cry extension
            try
            {
              // Convert to data to a crypto input stream and read back out as part of an array of bytes.
              InputStream cryptoStream = new BufferedInputStream(new FileInputStream(cacheObj));
              // The whole file is encrypted in memory, then written as one block next to the
              // original.
              InputStream cryptedStream = Encrypt(cryptoStream);
              byte[] cryptoData = IOUtils.toByteArray(cryptedStream);
              
              // Open and save the raw data in the new file
              File cryptoFile = getCryptoFile(cacheObj);
              BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(cryptoFile));
              outputStream.write(cryptoData);
              outputStream.flush();
              outputStream.close();
              cryptoStream.close();
              cryptedStream.close();
              
              // We're done with the original PNG file, get rid of it
              if (!cacheObj.delete())
                cacheObj.deleteOnExit();
            }
            catch (Exception e)
            {
              // The first failure stops the loop, leaving files already converted as .cry and the
              // rest as .png.
              throw new RenderingException(Locale.getDefault(), e, "TCM-92733", new Object[]{});
            }
          }
        }
      }
    }
  }
  
  /**
   * return the number of pages in the cached object
   * @param objectID cache object ID to check
   * @throws RenderingException on any processing errors
   */
  @Override
  public int getDocumentPageCount(CacheObjectID objectID) throws RenderingException
  {
    File objectDir = ObjectDiskUtils.getFileForObjectDir(objectID, getCachePath());
    
    // Returns -1, never 0, both for a missing directory and for one with no page files.
    if(!objectDir.exists())
      return -1;
    
    // build up a filter to search for page only stuff
    String[] names = objectDir.list(new ObjectPageFilter());
    
    if(names.length == 0)
      return -1;
    
    // return the known page count
    return names.length;
  }
  
  /**
   * For a given document and version, return a List of all of the PageInfo objects
   * read from its info file.
   * 
   * @param documentID - String docment ID
   * @param majorVersion - long version number.
   * 
   * @return List of PageInfo objects, corresponding to the number of pages in the document.
   * @throws RenderingException if the info file cannot be read
   */
  @Override
  public List<PageInfo> getDocumentPageInfo(String documentID, long majorVersion) throws RenderingException
  {
    ArrayList<PageInfo> docInfo = new ArrayList<PageInfo>();
    ObjectInputStream inStr = null;
    FileInputStream fis = null;
    BufferedInputStream bis = null;
    
    try
    {
      File infoFile = new File(ObjectDiskUtils.getPathStringForObjectInfo(documentID, majorVersion, getCachePath()));
      
      fis = new FileInputStream(infoFile);
      bis = new BufferedInputStream(fis);
      inStr = new ObjectInputStream(bis);
      
      boolean eof = false;
      
      // The info file holds PageInfo objects written one after another. Reading ends at
      // EOFException, so a file with only a stream header yields an empty list.
      while(!eof)
      {
        try
        {
          PageInfo info = (PageInfo)inStr.readObject();
          docInfo.add(info);
        }
        catch(EOFException e)
        {
          eof = true;
        }
      }
   
      return docInfo;
    }
    catch(Exception e)
    {
      // A missing or unreadable info file, or an unexpected class in it, is reported as TCM-92728
      // for the document.
      throw new RenderingException(Locale.getDefault(), e, "TCM-92728", new Object[] {documentID});
    }
    finally
    {
      try
      {
        if(inStr != null)
          inStr.close();
        
        if(bis != null)
          bis.close();
        
        if(fis != null)
          fis.close();
      }
      catch(IOException e)
      {
        logger.log(Level.FINE, "Error cleaning up info file stream", e); //$NON-NLS-1$
      }
    }
  }

  /**
   * Run a cleanup of the document cache area to delete any artifacts related to on object.
   */
  @Override
  public void resetCacheObjectStorage(CacheObjectID objectID) throws RenderingException
  {
    try
    {
      logger.finer("Deleting all converted objects for cache entry " + objectID.getDocumentID());
      
      File docDir = ObjectDiskUtils.getFileForObjectDir(objectID, getCachePath());    
      File[] objectFiles = docDir.listFiles(new ObjectCacheFilesFilter());
      
      // nothing to delete if the directory is missing or unreadable
      if (objectFiles == null)
        return;
      
      // Delete all files in the document object folder that match our cache files filter
      for (File cacheItem:objectFiles)
      {
        // Only files accepted by ObjectCacheFilesFilter are removed. A file that cannot be deleted
        // is skipped without error.
        cacheItem.delete();
      }
    }
    catch(RenderingException e)
    {
      // if we get an exception, log it in FINE level and swallow. The caller will take
      // the opportunity to reprocess
      logger.log(Level.FINE, "Error encountered while trying to clean up cache entry", e);
    }
  }
  
  /**
   * Loads the repository lazily on first use and keeps it for the life of this instance.
   */
  private String getCachePath() throws RenderingException
  {
    if(config == null)
      config = RepositoryFactory.loadRepository();
    
    return config.getCachePath();
  }

  private void renameAndDeleteDirectory(String directory) throws RenderingException
  {
    // deleting via rename...  first rename the directory
    File killDirectory = new File(directory);
    File parent = killDirectory.getParentFile();
    
    // The entry is first moved to a sibling named Renamed, so it vanishes from its original path
    // before its files are deleted.
    File rename = new File(parent.getPath() + File.separator + "Renamed");
    
    boolean success = killDirectory.renameTo(rename);
    
    // if successfully renamed, then delete the files one by one, the final directory will fall out.
    if(success)
    {
      File[] children = rename.listFiles();
      if(children != null)
      {
        
        for(int index = 0; index < children.length; index++)
        {
          // keep the keystore file
          if (!children[index].getName().equalsIgnoreCase(KEYSTORE_FILE))
          {
            children[index].delete();
          }
        }
      }
    }
    
    boolean removed = false;
    
    // finally delete the renamed directory.  If not there is probably something
    // in the directory being worked on.
    if(rename.exists())
      removed = rename.delete();

    // delete the parent / storage space within the cache if it is empty,
    // stopping at the cache root
    File cacheMain = new File(config.getCachePath());
    // Walks up removing parents that became empty, and stops at the cache root. The comparison
    // ignores case.
    if (!parent.getPath().equalsIgnoreCase(cacheMain.getPath()))
    {
      File[] children = parent.listFiles();
      if(children == null || children.length == 0)
      {
        renameAndDeleteDirectory(parent.getPath());
      }
    }
    
  }

  private void populateExpiredDirectories(String currentDir, 
                                           List<String> expiredDirectories, long maxAge)
  {    
    // open up the current directory and process files and directories
    File checkDir = new File(currentDir);
    
    // if the directory has been removed there may be a race condition
    // return and wait to run the cleanup again
    if(!checkDir.exists())
      return;
    
    // get a list of children
    File[] children = checkDir.listFiles();
    
    if(children == null)
      return;
   
    boolean foundInfoFile = false;
    
    // check for a file named object.state in the root.  This is the document entry.  If the status file 
    // is out of range the directory has been in existence too long and needs to be erased.
    for(int index = 0; index < children.length; index++)
    {
      // The status file name is matched without regard to case. Its age is taken from the file's
      // modification time.
      if(children[index].isFile() && children[index].getName().equalsIgnoreCase(StatusFile.STATUS_FILE_NAME))
      {
        // found an info file, check age and set flag
        Date now = new Date();
        long lastMod = children[index].lastModified();
        
        long fileAge = now.getTime() - lastMod;
        if(fileAge > maxAge)
        {
          // An expired directory is recorded as a whole and not searched further.
          expiredDirectories.add(checkDir.getPath());
          // found an info file older than the max age, break out of the loop
          foundInfoFile = true;
          break;
        }
      }   
    }
    
    if(foundInfoFile)
      return;
    
    // no expired entry found here, descend into the child directories
    for(int index = 0; index < children.length; index++)
    {
      // A directory without an expired status file is searched recursively, including one whose
      // status file is still fresh.
      if(children[index].isDirectory())
      {
        String childPath = children[index].getPath();
        populateExpiredDirectories(childPath, expiredDirectories,maxAge);
      }      
    }

  }

  // Methods and objects for encrypting/decrypting cache contents
  private static Object _key_lock_ = new Object();
  /**
   * Shared by every adaptor once loaded, and guarded by _key_lock_ while it is first set.
   */
  private static SecretKey secKey = null;
  private final String ENCRYPTION_SCHEME = "DESede";
  
  // Constants for the keystore holding the cache key
  private final String KEYSTORE_ITEM = "cache.key";
  private final String KEYSTORE_FILE = "imaging.jks";
  /**
   * JCEKS is used because the plain JKS type cannot hold a secret key entry.
   */
  private final String KEYSTORE_TYPE = "JCEKS";

  // Constants for OPSS storing the keystore password
  private final String CSF_KEY = "viewer.cache";
  private final String CSF_MAP = "oracle.imaging";
  
  /**************************************************************************
   * Method that returns the encryption key used to encrypt/decrypt 
   * cache folder.
   * 
   * @return SecretKey the key for encrypting/decrypting the cache
   * @throws RenderingException
   */
  private SecretKey getSecretKey() throws RenderingException
  {
    synchronized (_key_lock_)
    {
      if (secKey == null)
      {
        try 
        {
          // Locate cache keystore and password
          File cacheMain = new File(config.getCachePath());
          // The keystore lives in the cache root, which is why directory cleanup skips files with
          // this name.
          File keyFile = new File(cacheMain.getPath() + File.separator + KEYSTORE_FILE);
          // A missing credential raises TCM-92732, which the catch below rewraps as TCM-92734.
          char[] keyPassword = getKeystorePassword();
          
          // Cache key retrieval/generation logic.  First see if we have
          // a key in place.
          if (!keyFile.exists())
          {
            // Check for an existing keystore in the "IPM" directory
            File origKeyFile = new File("IPM" + File.separator +
                                        KEYSTORE_FILE);
            // Lookup order is the keystore in the cache root, then IPM/imaging.jks relative to the
            // working directory, then a newly generated key. Either of the last two is then saved
            // to the cache root.
            if (origKeyFile.exists())
            {
              // If so, pull the encryption key value from the IPM key file
              secKey = retrieveKey(origKeyFile, keyPassword);
            }
            else
            {
              // If no key in place, generate a new key
              KeyGenerator generator = KeyGenerator.getInstance(ENCRYPTION_SCHEME);
              secKey = generator.generateKey();
            }
            // Store the value acquired to the cache directory for 
            // future use
            keyFile.createNewFile();
            storeKey(secKey, keyFile, keyPassword);
          }
          else
          {
            // Pull the encryption key value from the cache key file
            secKey = retrieveKey(keyFile, keyPassword);
          }
        }
        catch (Exception e) 
        {
          throw new RenderingException(Locale.getDefault(), e, "TCM-92734", new Object[]{});
        }
      }
    }
    // Return the cache encryption/decryption key
    return secKey;
  }

  /**************************************************************************
   * @return the PasswordCredential for the keystore
   */
  private PasswordCredential getKeystoreCredential()
  {
    PasswordCredential credential = CSFManager.getCSFCredential(CSF_KEY, CSF_MAP);
    return credential;
  }
  
  /******************************************************************************************** 
   * Method that returns the password used to store and retrieve the cache encryption key.
   * The password comes from the viewer.cache credential of the oracle.imaging credential map.
   *
   * @return char[] the keystore password
   * @throws RenderingException when the credential or its password is not available
   */
  private char[] getKeystorePassword() throws RenderingException
  {
    PasswordCredential credential = getKeystoreCredential();
    if ((credential != null) && (credential.getPassword() != null))
    {
      return credential.getPassword();
    }

    throw new RenderingException(Locale.getDefault(), "TCM-92732", new Object[]{});
  }

  private SecretKey retrieveKey(File keyFile, char[] keyPassword) throws RenderingException
  {
    FileInputStream keyFileIn = null;
    try 
    {
      KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE);
      keyFileIn = new FileInputStream(keyFile);
      
      keystore.load(keyFileIn, keyPassword);
      // The entry is protected with the same password as the keystore itself.
      SecretKey key = (SecretKey) keystore.getKey(KEYSTORE_ITEM, keyPassword);
      keyFileIn.close();
      
      return key;
    } 
    catch (Exception e) 
    {
      throw new RenderingException(Locale.getDefault(), e, "TCM-92735", new Object[]{});
    }
    finally
    {
      if (keyFileIn != null)
      {
        try
        {
           keyFileIn.close();
        }
        catch(Exception ex)
        {
        }
      }
    }
  }
  
  private void storeKey(SecretKey key, File keyFile, char[] keyPassword) throws RenderingException
  {
    FileOutputStream keyFileOut = null;
    try 
    {
      KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE);
      // Loading from null creates an empty keystore. Storing it replaces any existing content of
      // keyFile.
      keystore.load(null, keyPassword);
      keystore.setKeyEntry(KEYSTORE_ITEM, key, keyPassword, null);
      
      keyFileOut = new FileOutputStream(keyFile);
      keystore.store(keyFileOut, keyPassword);
    } 
    catch (Exception e) 
    {
      throw new RenderingException(Locale.getDefault(), e, "TCM-92736", new Object[]{});
    }
    finally
    {
      if (keyFileOut != null)
      {
        try
        {
          keyFileOut.close();
        }
        catch(Exception ex)
        {
        }
      }
    }
  }

  private Cipher getInitializedCipher(int mode) throws RenderingException
  {
    try
    {
      // A new Cipher is created for every call, because a Cipher keeps state between init and
      // doFinal. Encryption and decryption use the same transformation string, so their defaults
      // match.
      Cipher theCipher = Cipher.getInstance(ENCRYPTION_SCHEME);
      theCipher.init(mode, getSecretKey());
      return theCipher;
    } 
    catch (Exception e) 
    {
      throw new RenderingException(Locale.getDefault(), e, "TCM-92737", new Object[]{});
    }
  }

  private InputStream Encrypt(InputStream fileStream) throws RenderingException 
  {
    // For valid input, return a stream over the encrypted contents
    if (fileStream != null)
    {
      try 
      {
        Cipher theCipher = getInitializedCipher(Cipher.ENCRYPT_MODE);
        byte[] fileData = IOUtils.toByteArray(fileStream);
        // The whole input is held in memory twice, once as plaintext and once as ciphertext. A
        // null input stream yields null.
        byte[] cipherData = theCipher.doFinal(fileData);
        ByteArrayInputStream theStream = new ByteArrayInputStream(cipherData);
        return theStream;
      } 
      catch (Exception e) 
      {
        throw new RenderingException(Locale.getDefault(), e, "TCM-92738", new Object[]{});
      }
    }
    
    return null;
  }
  
  private InputStream Decrypt(InputStream cryptoStream) throws RenderingException 
  {
    // For valid input, return a stream over the decrypted contents
    if (cryptoStream != null)
    {
      try 
      {
        Cipher theCipher = getInitializedCipher(Cipher.DECRYPT_MODE);
        byte[] fileData = IOUtils.toByteArray(cryptoStream);
        // Decrypting data that was not produced with the current key fails here and is reported as
        // TCM-92739.
        byte[] clearData = theCipher.doFinal(fileData);
        ByteArrayInputStream theStream = new ByteArrayInputStream(clearData);
        return theStream;
      } 
      catch (Exception e) 
      {
        throw new RenderingException(Locale.getDefault(), e, "TCM-92739", new Object[]{});
      }
    }
    
    return null;
  }

}
