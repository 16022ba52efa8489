/*
 * Local view of the viewer cache. A caller queues a document version with addDocumentToCache, then
 * polls getDocumentStatus until the version leaves QUEUED_FOR_PROCESSING and PROCESSING. After
 * that it reads the page count, the page info or the page streams. ViewerCacheLauncher uses
 * version -1 for the latest version.
 */
package oracle.imaging.viewer.cache.manager;

import java.io.InputStream;
import java.util.List;

import javax.ejb.Local;

import oracle.imaging.RenderingException;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectType;
import oracle.imaging.viewer.cache.cachedobject.PageInfo;

@Local
public interface CacheManagerLocal
{
  /**
   * maxPages may be null; ViewerCacheLauncher passes null.
   */
  public void addDocumentToCache( String documentID, long version, CachePriority requestPriority,
                                  Integer maxPages ) throws RenderingException;

  /**
   * The returned CacheResults owns its streams: detach any stream you keep, then call close() on
   * the results.
   */
  public CacheResults getObject( String documentID, int pageNumber, int endPageNumber, long version,
                                 CacheObjectType objectType ) throws RenderingException;

  public InputStream locateObjectPageInCache( String documentID, int pageNumber, long version ) throws RenderingException;

  public CacheObjectStatus getObjectStatuses( String documentID, int pageNumber, int endPageNumber, long version,
                                              CacheObjectType objectType ) throws RenderingException;

  public CacheObjectStatus getDocumentStatus( String documentID, long version ) throws RenderingException;

  public int getDocumentPageCount( String documentID, long version ) throws RenderingException;

  public List<PageInfo> getDocumentPageInfo( String documentID, long version ) throws RenderingException;

  public PageInfo getSinglePageInfo( String documentID, int pageNumber, long version ) throws RenderingException;
}
