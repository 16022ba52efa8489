package oracle.imaging.viewer.cache.manager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectType;

/**
 * The answer to a cache request for a page range or the annotations: the cache status and,
 * once in cache, one stream for each object.  close() closes the streams that were not
 * handed out with detatchObject().
 */
public class CacheResults
{
  private CacheObjectType   objectType;
  private int               startPage;
  private int               endPage;
  private CacheObjectStatus cacheStatus = CacheObjectStatus.NOT_CACHED;
  private List<InputStream> objects = new ArrayList<InputStream>();

  public CacheResults( CacheObjectType objectType, int startPage, int endPage )
  {
    this.objectType = objectType;
    this.startPage = startPage;
    this.endPage = endPage;
  }

  public CacheResults( CacheObjectType objectType, int startPage, int endPage, CacheObjectStatus cacheStatus )
  {
    this( objectType, startPage, endPage );
    this.cacheStatus = cacheStatus;
  }

  public CacheObjectType getObjectType()
  {
    return objectType;
  }

  public int getStartPage()
  {
    return startPage;
  }

  public int getEndPage()
  {
    return endPage;
  }

  public CacheObjectStatus getCacheStatus()
  {
    return cacheStatus;
  }

  public void setCacheStatus( CacheObjectStatus cacheStatus )
  {
    this.cacheStatus = cacheStatus;
  }

  public List<InputStream> getObjects()
  {
    return objects;
  }

  public void setObjects( List<InputStream> objects )
  {
    this.objects = objects;
  }

  /**
   * Hands the stream at the index out to the caller, who then closes it: close() leaves it open.
   */
  public InputStream detatchObject( int index )
  {
    return objects.set( index, null );
  }

  /**
   * Closes every stream that was not detached.
   */
  public void close()
  {
    for( InputStream object : objects )
    {
      try
      {
        if( object != null )
        {
          object.close();
        }
      }
      catch( IOException e )
      {
        // nothing more to do with a stream that fails to close
      }
    }
  }
}
