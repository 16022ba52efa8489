package oracle.imaging.viewer.cache;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.InitialContext;

import oracle.imaging.RenderingException;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.rendering.options.RenderOptions;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.manager.CachePriority;
import oracle.imaging.viewer.cache.manager.ImageManipulationBean;
import oracle.imaging.viewer.cache.manager.ViewerCache;

/**
 * Starts the viewer cache in its host, an embedded EJB container, and as an example of a caller
 * queues a document, prints its status, page count and page info, and writes one page, rendered
 * with the annotations that the user may see, to a PNG file.
 */
public class ViewerCacheLauncher
{
  /**
   * Boots the container on the beans of the class path.  The remote interfaces hand out
   * streams, so calls are made by reference inside the JVM.
   */
  public static EJBContainer startContainer()
  {
    Properties hostSettings = new Properties();
    hostSettings.put( "openejb.localcopy", "false" );
    return EJBContainer.createEJBContainer( hostSettings );
  }

  public static void main( String[] args ) throws Exception
  {
    if( args.length != 5 )
    {
      System.err.println( "usage: <settings file> <user> <document id> <page> <output png>" );
      System.exit( 2 );
    }
    System.setProperty( IpmSystemConfig.CONFIG_FILE_PROPERTY, args[0] );
    String documentID = args[2];
    int exitCode = 0;

    EJBContainer container = startContainer();
    try
    {
      InitialContext ic = new InitialContext();
      ViewerCache cache = ( ViewerCache ) ic.lookup( ViewerCache.WLS_JNDI_NAME );
      ImageManipulationBean images = ( ImageManipulationBean ) ic.lookup( ImageManipulationBean.WLS_JNDI_NAME );

      // version -1: the latest version of the document
      cache.addDocumentToCache( documentID, -1, CachePriority.CACHE_PRIORITY_NORMAL, null );
      CacheObjectStatus status = cache.getDocumentStatus( documentID, -1 );
      long waitEnd = System.currentTimeMillis() + new IpmSystemConfig().getViewerCacheTimeout();
      while( ( status == CacheObjectStatus.QUEUED_FOR_PROCESSING || status == CacheObjectStatus.PROCESSING )
             && System.currentTimeMillis() < waitEnd )
      {
        Thread.sleep( 100 );
        status = cache.getDocumentStatus( documentID, -1 );
      }
      System.out.println( "status: " + status );
      System.out.println( "page count: " + cache.getDocumentPageCount( documentID, -1 ) );
      System.out.println( "page info: " + cache.getDocumentPageInfo( documentID, -1 ) );

      RenderOptions options = new RenderOptions();
      options.setPageNumber( Integer.parseInt( args[3] ) );
      try( InputStream page = images.renderImage( args[1], documentID, -1, options ) )
      {
        Files.copy( page, Paths.get( args[4] ), StandardCopyOption.REPLACE_EXISTING );
      }
      System.out.println( "page " + args[3] + " written to " + args[4] );
    }
    catch( RenderingException e )
    {
      System.err.println( e.getMessage() );
      exitCode = 1;
    }
    finally
    {
      container.close();
    }
    System.exit( exitCode );
  }
}
