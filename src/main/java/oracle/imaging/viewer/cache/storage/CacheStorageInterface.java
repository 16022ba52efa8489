package oracle.imaging.viewer.cache.storage;

import java.io.InputStream;
import java.util.List;

import oracle.imaging.RenderingException;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectID;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.cachedobject.PageInfo;

/**
 * Interface implemented to provide access to a local cache storage entity 
 * that will be used to manage document locations within it.  This implementation
 * could be to a directory on the local host or shared disk subsystem or could be for 
 * instance to a database.  The exact repository is implementation dependent.
 */
public interface CacheStorageInterface
{
  /**
   * Method called to run a cleanup on the cache repository.  Cache entries that
   * have been inactive for a long time can be deleted based on implementation
   * specific policies.
   */
  public void runCleanup();
  
  /**
   * Method to return an input stream to the cached object.  The caller is responsible for 
   * closing the stream after use.
   * @param objectID - CacheObjectID object that represents the identity of the object
   * @return InputStream to the object data.
   * @throws RenderingException
   */
  public InputStream loadObject(CacheObjectID objectID) throws RenderingException;
  
  /**
   * Method to return the status of the current entry and access information for the
   * document entry in the document cache.
   * @param objectID - object ID to check for.  The document ID / version number and page 
   * number are used to search the cache.
   * @return object state for the requested item. The CacheObjectStatus enumeration provides
   * the values for the various states
   * @throws RenderingException if the object exists but is of an unrecognized format (not applicable to 
   * 'happy path' cases)
   */
  public CacheObjectStatus getObjectState(CacheObjectID objectID) throws RenderingException;

  /**
   * This method checks the state of a document
   * 
   * @param documentID - document id
   * @param docVersion - document version
   * 
   * @return object state for the requested document
   * @throws RenderingException if the object exists but is of an unrecognized format (not applicable to 
   * 'happy path' cases)
   */
  public CacheObjectStatus getDocumentState(String documentID, long docVersion) throws RenderingException;

  /**
   * Method to setup the target storage location for new document cached objects.  This method
   * is used as a place to setup anything required in the target storage subsystem prior 
   * to storing a new object in the cache.  This method can be a noop depending on the
   * specific need.
   * 
   * @param objectID - objectID that is set up for caching
   * @throws RenderingException if there is any setup error or a problem determining the 
   * cache object location.
   */
  public void prepForCaching(CacheObjectID objectID) throws RenderingException;
 
  /**
   * Method to return the temporary directory to use for transformation output
   * while the object is being cached.  This location is long lived and will be
   * associated with the document ID and version.
   * 
   * @param objectID - CacheObjectID object that represents the identity of the object
   * @return String object representing the full path of the directory
   * @throws RenderingException if there is any error setting up or retrieving the enitity
   */
  public String getTransformTempDirectory(CacheObjectID objectID) throws RenderingException;
  
  /**
   * Method to load temporary transformed documents into the cache.  At the moment there is
   * an intermediate temporary directory for entry transformation output , the images being
   * written to this location are the properly formed PNG images within their format-specific
   * structure.
   * @param tempPath - String the full files system path to the location of the files that are ready
   * to be cached
   * @param objectID - CacheObjectID object that represents the identity of the object
   * @throws RenderingException any processing error in storing the entry
   */
  public void saveTempFilesToCacheStorage(String tempPath, CacheObjectID objectID) throws RenderingException;
  
  /**
   * Method to return the page count from this cache entry.  The page count
   * of the entry can be used to determine when an entry is completely cached
   * when accounting for page direct conversions from images, or which page size
   * to use when creating a tiff document from the cache.
   * @param objectID CacheObjectID object that represents the identity of the object
   * @return integer representing the page count
   * @throws RenderingException on any processing error
   */
  public int getDocumentPageCount(CacheObjectID objectID) throws RenderingException;

  /**
   * For a given document and version, return a List of all of the PageInfo objects
   * associated with it.
   * 
   * @param documentID - String docment ID
   * @param majorVersion - long version number.
   * 
   * @return List of PageInfo objects, corresponding to the number of pages in the document.
   * @throws RenderingException
   */
  public List<PageInfo> getDocumentPageInfo(String documentID, long majorVersion) throws RenderingException;
  
  /**
   * Method to delete the contents of an object that has an error and is going to be 
   * reprocessed.  This allows an object cached entry to be reused.  
   * @param objectID CacheObjectID object that represents the identity of the object to be deleted in the cache
   * @throws RenderingException on any processing errors
   */
  public void resetCacheObjectStorage(CacheObjectID objectID) throws RenderingException;

}
