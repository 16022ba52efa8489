package oracle.imaging.viewer.cache.storage;

/**
 * Create a storage locking object in the cache for the document specified
 * by the cache object ID passed in which informs other systems that caching
 * is in progress.  Base the lock on the local filesystem by using a 
 * representative file or file locking on the document root path
 */
public interface DocumentStorageLock
{
  /**
   * Method to clean up the resources associated with this
   * lock owner
   */
  public void removeLock();
  
  /**
   * Method called to close all locking handles.
   */
  public void close();
}
