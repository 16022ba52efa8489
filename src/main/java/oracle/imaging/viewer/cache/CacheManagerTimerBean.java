package oracle.imaging.viewer.cache;

import javax.ejb.Schedule;
import javax.ejb.Stateless;

import oracle.imaging.RenderingException;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.viewer.cache.storage.StorageAdaptorFactory;

/**
 * Timer bean that runs the cleanup of the cache storage every hour, deleting the
 * entries that have not been used for the configured number of cache days.
 */
@Stateless(name = "CacheManagerTimer", mappedName = "ejb/oracle/imaging/viewer/CacheManagerTimer")
public class CacheManagerTimerBean implements CacheManagerTimer
{
  @Schedule( hour = "*", persistent = false )
  public void runCleanup()
  {
    try
    {
      StorageAdaptorFactory.loadStorageAdaptor().runCleanup();
    }
    catch( RenderingException e )
    {
      ExceptionHandler.logAndIgnoreException( e );
    }
  }
}
