package oracle.imaging.viewer.cache.storage;

import java.util.Locale;

import oracle.imaging.RenderingException;
import oracle.imaging.viewer.cache.storage.disk.DiskAdaptor;

/**
 * Factory class for returning the proper document cache object 
 * based on the custom IpmCacheProcessor implementation we are using to 
 * create the object.  This factory is designed to provide the last piece 
 * of implementation specific self-instantiating code to return an 
 * implementation of the CacheStorageInterface for the caching
 * subsystem to use.  The entire caching sub-subsytem  is driven from this object.
 */
public final class StorageAdaptorFactory
{
  
  /**
   * Static load method that instantiates and returns a 
   * CacheStorageInterface object backed by the local disk.
   * @return the CacheStorageInterface object.
   * @throws RenderingException for any processing issues
   */
  public static CacheStorageInterface loadStorageAdaptor() throws RenderingException 
  {
    // Every call builds a new DiskAdaptor. Each one loads its own repository on first use, while
    // the cleanup lock and the encryption key are static and shared. A constructor failure is
    // wrapped as TCM-92704.
    try
    {
      // basic implementation uses a local directory repository
      return new DiskAdaptor();
    }
    catch(Exception e)
    {
      // any failure creating the adaptor ends up here
      throw new RenderingException(Locale.getDefault(), e, "TCM-92704", new Object[]{});
    }
  }
}
