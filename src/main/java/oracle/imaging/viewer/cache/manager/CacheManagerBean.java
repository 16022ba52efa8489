/*
 * Copies stored document pages into the viewer cache and hands them back to callers once they are
 * present. Each public request method first calls checkInitialization, then asks the storage
 * adaptor for the state of each page object. Objects that are not cached go to beginCacheObject,
 * which checks that the timer bean is deployed and locks the object's status file. It then clears
 * old storage, sends a persistent JMS message to the fill queue inside a bean-managed transaction,
 * and marks the object QUEUED_FOR_PROCESSING. The reading methods poll the adaptor every 100 ms
 * until the object is IN_CACHE, fails, or the configured viewer cache timeout passes.
 */
package oracle.imaging.viewer.cache.manager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import oracle.imaging.ImagingException;
import oracle.imaging.RenderingException;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.rendering.utils.PngUtils;
import oracle.imaging.viewer.cache.CacheManagerTimer;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectID;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectType;
import oracle.imaging.viewer.cache.cachedobject.PageInfo;
import oracle.imaging.viewer.cache.common.CacheUtils;
import oracle.imaging.viewer.cache.common.OperationStopwatch;
import oracle.imaging.viewer.cache.repository.CacheRepository;
import oracle.imaging.viewer.cache.repository.RepositoryFactory;
import oracle.imaging.viewer.cache.storage.CacheStorageInterface;
import oracle.imaging.viewer.cache.storage.StorageAdaptorFactory;
import oracle.imaging.viewer.cache.storage.disk.StatusFile;

/**
 * The Cache Manager is responsible for copying pages from the file repository into the cache.
 * It is also responsible for pulling the pages back out when
 * they are needed. 
 */

@Stateless(name = "CacheManager", mappedName = "ejb/oracle/imaging/viewer/CacheManager")
@TransactionManagement(value = TransactionManagementType.BEAN)
public class CacheManagerBean
  implements ViewerCache, CacheManagerLocal
{
  /**
   * Set together with cacheQueue in postConstruct. If either lookup fails, both can stay null and
   * the error is only logged, so beginCacheObject later fails inside its try block and reports
   * TCM-92709.
   */
  private ConnectionFactory connectionFactory;
  /**
   * Supplies the viewer cache timeout. It is added to System.currentTimeMillis(), so it is read as
   * milliseconds when the polling deadlines are built.
   */
  private IpmSystemConfig   ipmConfig = new IpmSystemConfig();
  private Queue cacheQueue;
  
  /**
   * Injected by the container. Bean-managed transactions let beginCacheObject begin and commit its
   * own transaction around the queue send and the status update.
   */
  @Resource
  private UserTransaction   trans;
  
  private Logger            logger = CacheUtils.createLogger();

  /**
   * Loaded in postConstruct. If that load failed, checkInitialization loads it again on the next
   * request.
   */
  private CacheStorageInterface adaptor;

  /**
   * Repository settings, loaded on the first checkInitialization call and kept afterwards. Only
   * the cache path is checked here.
   */
  private CacheRepository config;

  /**
   * Failures here are logged, not thrown, so the bean is still created. The adaptor load is
   * retried later, but the JMS lookups are not.
   */
  @PostConstruct
  public void postConstruct()
  {
    try
    {
      adaptor = StorageAdaptorFactory.loadStorageAdaptor();
    }
    catch( RenderingException e )
    {
      CacheUtils.logBundleMessage( Level.SEVERE, this.getClass(), "postConstruct", "ERROR_LOADING_STORAGE", e );
    }
    

    try 
    {
      InitialContext ic = new InitialContext();
      connectionFactory = ( ConnectionFactory ) ic
          .lookup( "jms/viewer/ViewerJmsConnectionFactory" );
      
      cacheQueue = ( Queue ) ic.lookup( "jms/viewer/FillViewerCacheQueue" );
    }
    catch( NamingException e )
    {
      ExceptionHandler.logAndIgnoreException( e );
    }
  }

  /**
   * Validates the id and priority, then queues page 1 of the given version as a DOCUMENT_PAGE
   * object at the caller's priority. Whether anything is actually sent depends on the status-file
   * checks in beginCacheObject.
   */
  public void addDocumentToCache( 
    String               documentID, 
    long                 version,
    CachePriority        requestPriority,
    Integer              maxPages) throws RenderingException
  {
    
    checkInitialization();
    
    // The null test comes first, so a null id is rejected rather than dereferenced; blank or
    // whitespace-only ids are rejected too.
    if( documentID == null || documentID.trim().length() == 0 )
    {
      throw new RenderingException(
          Locale.getDefault(), 
          "TCM-92708",
          new Object[] { documentID });
    }

    if( requestPriority == null )
    {
      throw new RenderingException(
        Locale.getDefault(),
        "TCM-92740",
        new Object[]{});
    } 
    
    CacheObjectID doc = new CacheObjectID( documentID,
                                             CacheObjectType.DOCUMENT_PAGE,
                                             1,
                                             version);

    beginCacheObject( doc, requestPriority );
  }

  /**
   * Returns true only when the document is IN_CACHE and its cached page count differs from
   * maxPages. For example, IN_CACHE with maxPages 10 and a count of 12 gives true, while any other
   * state gives false without reading the count.
   */
  private boolean checkMaxPagesAndRemoveFromCache( 
    String documentID, 
    CacheObjectStatus    currentState, 
    long                 version,
    Integer              maxPages) throws RenderingException
  {
    // This -1 is never compared, because the comparison below also requires IN_CACHE, which means
    // the count has been read.
    int docPageCount = -1;
    
    if( currentState == CacheObjectStatus.IN_CACHE )
    {
      docPageCount = getDocumentPageCount( documentID, version );
    }
    
    if( currentState == CacheObjectStatus.IN_CACHE && maxPages != docPageCount )
    {
       logger.log(Level.INFO, "Removing doc from Cache");
       return true;
    }
    
    return false;
  }

  /**
   * Blocks until every requested page is cached, or only the first one for ANNOTATION, then
   * returns the CacheResults holding their streams. The caller owns the result and must close it,
   * as getSinglePageInfo does.
   */
  public CacheResults getObject( 
                          String            documentID, 
                          int               pageNumber, 
                          int               endPageNumber, 
                          long              version, 
                          CacheObjectType   objectType) throws RenderingException
  {
    
    checkInitialization();
    
    CacheResults cacheResult = null;

    try
    {
      cacheResult = getCacheResultForObject( documentID, pageNumber, endPageNumber,
        version, objectType );
      
      // The deadline is set after the first lookup. With a 30000 ms timeout and 100 ms sleeps, the
      // loop runs roughly 300 polls before TCM-92745 is thrown.
      long cacheWaitTimeout = System.currentTimeMillis() + ipmConfig.getViewerCacheTimeout();
      
      // NOT_CACHED requeues at high priority and rechecks without sleeping. ERROR and TIMEOUT
      // throw at once. Any other state, such as queued or processing, sleeps until the deadline.
      while( cacheResult.getCacheStatus() != CacheObjectStatus.IN_CACHE )
      {
        if( cacheResult.getCacheStatus() == CacheObjectStatus.NOT_CACHED )
        {
          beginCacheObject( new CacheObjectID( documentID, objectType, 
                          pageNumber, version ), CachePriority.CACHE_PRIORITY_HIGH );
        }
        else if( cacheResult.getCacheStatus() == CacheObjectStatus.ERROR )
        {
          throw new RenderingException(
                                  Locale.getDefault(), 
                                  "TCM-92731", 
                                  new Object[]{documentID});
        }
        else if( cacheResult.getCacheStatus() == CacheObjectStatus.TIMEOUT )
        {
          logger.fine("Cache Status is TIMEOUT");
          throw new RenderingException( 
                                  Locale.getDefault(), 
                                  "TCM-92526", 
                                  new Object[]{ documentID });
        }
        else if( System.currentTimeMillis() >= cacheWaitTimeout )
        {
          logger.log( Level.WARNING, documentID.toString() + " " + objectType + " cache wait timed out" );
          throw new RenderingException( 
                                  Locale.getDefault(), 
                                  "TCM-92745", 
                                  new Object[]{ documentID });
        }
        else
        {
          logger.finest( "Still waiting for doc " + documentID + " " + objectType + " to arrive in cache" );
          // sit tight until the cache manager has copied the document
          // either the document will appear, the timeout period will be exceeded,
          // or someone will kill our thread
          Thread.sleep( 100 );
        }
        
        cacheResult = getCacheResultForObject( documentID, pageNumber, endPageNumber, 
                                               version, objectType );
      }   
    }
    catch( InterruptedException e )
    {
      logger.log( Level.FINE, "Thread killed while waiting for cache object", e );
    }
    catch( ImagingException e )
    {
      logger.log( Level.SEVERE, "Unexpected error occurred while accessing cache", e );
      throw new RenderingException( Locale.getDefault(), e, "TCM-92999", new Object[]{});
    }
    
    logger.finest( "Found object " + documentID + " " + objectType + " returning to requestor" );
    return cacheResult;
  }
  
  /**
   * A single-page version of getObject that polls the adaptor state directly and returns the page
   * stream from loadObject. Unlike getObject, an interrupt here raises TCM-92723 instead of
   * returning. The stopwatch times the whole wait.
   */
  public InputStream locateObjectPageInCache(
    String documentID,
    int pageNumber,
    long version ) throws RenderingException
  {
    checkInitialization();
    
    if( pageNumber < 1 )
    {
      throw new RenderingException(
          Locale.getDefault(),
          "TCM-92718",
          new Object[] { Integer.valueOf(pageNumber) } );
    }
    
    OperationStopwatch sw = new OperationStopwatch( "Get Cache Results for Object " + documentID );

    try
    {
      CacheObjectID   id = new CacheObjectID( documentID,
                                              CacheObjectType.DOCUMENT_PAGE,
                                              pageNumber, 
                                              version );
      
      // Starting at null guarantees the loop runs at least once and reads the real state.
      CacheObjectStatus cacheStatus = null;
      
      long cacheWaitTimeout = System.currentTimeMillis() + ipmConfig.getViewerCacheTimeout();
      
      while( cacheStatus != CacheObjectStatus.IN_CACHE )
      {
        // The state is re-read on every pass. A NOT_CACHED object is handed to beginCacheObject
        // and then checked again straight away, without sleeping.
        cacheStatus = adaptor.getObjectState( id );
        
        if( cacheStatus == CacheObjectStatus.NOT_CACHED )
        {
          logger.log( Level.INFO, documentID.toString() + " cache status is NOT_CAHCED" );
          beginCacheObject( id, CachePriority.CACHE_PRIORITY_HIGH );
        }
        else if( cacheStatus == CacheObjectStatus.ERROR )
        {
          logger.log( Level.WARNING, documentID.toString() + " cache status is ERROR" );
          throw new RenderingException(
              Locale.getDefault(),
              "TCM-92731",
              new Object[] { documentID });
        }
        else if( cacheStatus == CacheObjectStatus.TIMEOUT )
        {
          logger.log( Level.WARNING, documentID.toString() + " cache status is TIMEOUT" );
          throw new RenderingException(
              Locale.getDefault(),
              "TCM-92526",
              new Object[] { documentID });
        }
        else if( cacheStatus != CacheObjectStatus.IN_CACHE )
        {
          // The deadline is only checked for states other than the four handled above, so a
          // NOT_CACHED object keeps being resubmitted without a time check.
          if ( System.currentTimeMillis() < cacheWaitTimeout )
          {
            logger.finest( "Still waiting for doc " + documentID + " to arrive in cache" );
            // sit tight until the cache manager has copied the document
            // either the document will appear, the timeout period will be exceeded,
            // or someone will kill our thread
            Thread.sleep( 100 );
          }
          else
          {
            logger.log( Level.WARNING, documentID.toString() + " cache wait timed out" );
            throw new RenderingException( 
                                    Locale.getDefault(), 
                                    "TCM-92745", 
                                    new Object[]{documentID});
          }
        }
      }
      
      logger.finest( "Found object " + documentID + " returning to requestor" );
      return adaptor.loadObject( id );
    }
    catch( InterruptedException e )
    {
      logger.log( Level.FINE, "Thread killed while waiting for cache object", e );
      throw new RenderingException(
          Locale.getDefault(),
          e,
          "TCM-92723",
          new Object[] { });
    }
    catch( ImagingException e )
    {
      logger.log( Level.SEVERE, "Unexpected error occurred while accessing cache", e );
      throw new RenderingException( Locale.getDefault(), e, "TCM-92999", new Object[]
          {});
    }
    finally 
    {
      sw.stop();
    }
  }

  /**
   * Reports the state of the first page in the range that is not IN_CACHE, or IN_CACHE if every
   * page is cached; nothing is queued. For example, pages 2 to 4 with page 3 PROCESSING returns
   * PROCESSING without checking page 4. For ANNOTATION only the first page is checked.
   */
  public CacheObjectStatus getObjectStatuses( 
                                              String documentID, 
                                              int pageNumber,
                                              int endPageNumber, 
                                              long version, 
                                              CacheObjectType objectType ) throws RenderingException
  {
    checkInitialization();

    if( pageNumber < 1 )
    {
      throw new RenderingException(
          Locale.getDefault(),
          "TCM-92718",
          new Object[] { Integer.valueOf(pageNumber) } );
    }

    if( pageNumber > endPageNumber )
    {
      throw new RenderingException(
          Locale.getDefault(),
          "TCM-92719",
          new Object[] { Integer.valueOf(pageNumber), Integer.valueOf(endPageNumber) });
    }
    
    // This initial value is never returned, because the range checks above guarantee at least one
    // pass through the loop.
    CacheObjectStatus status = CacheObjectStatus.NOT_CACHED;
    
    for( int currentPage = pageNumber; currentPage <= endPageNumber; currentPage++ )
    {
      CacheObjectID id = new CacheObjectID( documentID, 
                                            objectType, 
                                            currentPage, 
                                            version );
      
      status = adaptor.getObjectState( id );
      
      if( status == CacheObjectStatus.IN_CACHE )
      {
        if( objectType == CacheObjectType.ANNOTATION )
        {
          break;
        }
      }
      else
      {
        break;
      }
    }
    
    return status;
  }
  
  public CacheObjectStatus getDocumentStatus( String documentID, long version ) throws RenderingException
  {
    checkInitialization();
    
    return adaptor.getDocumentState( documentID, version);
  }
  
  /**
   * The count is read through the page-1 DOCUMENT_PAGE id of the version. The stopwatch is stopped
   * even when the adaptor throws.
   */
  public int getDocumentPageCount( String documentID, long version ) throws RenderingException
  {
    checkInitialization();
    
    OperationStopwatch sw = new OperationStopwatch( "Get Page Count" );
    
    try 
    {
      int pageCount = adaptor.getDocumentPageCount( new CacheObjectID( documentID,
                                                                  CacheObjectType.DOCUMENT_PAGE,
                                                                  1,
                                                                  version ));
      return pageCount;
    }
    finally
    {
      sw.stop(); 
    }
    
  }

  /**
   * Queues one object for filling unless its status file shows it is cached, locked by another
   * caller, PROCESSING, or TIMEOUT. Every failure after the timer check is rolled back when
   * possible and reported as TCM-92709.
   */
  private void beginCacheObject( 
            CacheObjectID objId, 
            CachePriority priority ) throws RenderingException
  {
    
    OperationStopwatch sw = new OperationStopwatch( "Queue document " + objId.getDocumentID() + " for caching" );
    
    Connection      queueConnection = null;
    Session         jmsSession = null;
    MessageProducer cacheObjectProducer = null;
    StatusFile      statusFile = null;
    
    try
    {
      // In order to queue the request for caching, the cache status needs to be
      // updated to reflect the object being queued for caching.
      // this will cause the timer bean to start up and manage the request
      
      InitialContext ic = new InitialContext();
      // The reference is only used to confirm the timer bean can be found. Both a null result and
      // a NamingException become TCM-92741 before the status file is touched.
      CacheManagerTimer cacheManagerTimer = (CacheManagerTimer) ic.lookup("ejb.oracle.imaging.viewer.CacheManagerTimer#oracle.imaging.viewer.cache.CacheManagerTimer");
      if(cacheManagerTimer == null) 
        throw new RenderingException( Locale.getDefault(), "TCM-92741", new Object[]{});
    }
    catch(NamingException e)
    {
      throw new RenderingException( Locale.getDefault(), "TCM-92741", new Object[]{});
    }
    
    try
    {
      // Need to ensure the status file exists.  Also, if the file exists, get a lock to ensure we are the only
      // process trying to create a request for this document
      adaptor.prepForCaching(objId);
      
      // isLockAttained on this object reports whether this call holds the lock that guards request
      // creation for the object.
      statusFile = new StatusFile( objId, true);
      
      if( statusFile.getCurrentStatus() == CacheObjectStatus.IN_CACHE )
      {
        logger.finest("The document " + objId.getDocumentID() + " is already in cache." );
        return;
      }

      // If another caller holds the lock or the object is already being processed, the method
      // returns quietly, and the finally block still closes the status file.
      if( !statusFile.isLockAttained() || statusFile.getCurrentStatus() == CacheObjectStatus.PROCESSING )
      {
        logger.finer("The document " + objId.getDocumentID() + " is already being processed by cache." );
        return;
      }
      
      // TIMEOUT objects are not requeued here, so readers that see TIMEOUT go on to throw
      // TCM-92526.
      if( statusFile.getCurrentStatus() == CacheObjectStatus.TIMEOUT )
      {
        logger.finer("The document " + objId.getDocumentID() + " has timedout." );
        return;
      }
      
      
      // clear out old content
      adaptor.resetCacheObjectStorage( objId );
    
      //queue object for processing
      queueConnection = connectionFactory.createConnection();
      // A non-transacted session with auto-acknowledge. The connection, session and producer are
      // closed in the finally block on every path.
      jmsSession = queueConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      cacheObjectProducer = jmsSession.createProducer( cacheQueue );
      
      // The transaction starts after the JMS objects exist and commits only after the status file
      // is written, so the catch block can roll back a failed send or status update.
      trans.begin();

      ObjectMessage message = jmsSession.createObjectMessage( objId );
      int currentPriority = priority.getPriority();
      
      // An object that is already QUEUED_FOR_PROCESSING, for example from a low-priority request,
      // is sent again at high priority so that it moves ahead in the queue.
      if( statusFile.getCurrentStatus() == CacheObjectStatus.QUEUED_FOR_PROCESSING )
      {
        logger.fine("Document " + objId.getDocumentID() + " status being request is currently QUEUED_FOR_PROCESSING. Adding it to the queue again at a higher priority.");
        
        currentPriority = CachePriority.CACHE_PRIORITY_HIGH.getPriority();
      }
      
      message.setJMSPriority( currentPriority );

      logger.fine( "queueing request for object " + objId.getDocumentID() );
      // The message is persistent and uses the producer's default time to live. Under JMS the
      // priority passed to send is the one that takes effect on the message.
      cacheObjectProducer.send( message, DeliveryMode.PERSISTENT, currentPriority,
                                cacheObjectProducer.getTimeToLive() );
      
      // The status changes to QUEUED_FOR_PROCESSING only after the send succeeds, so pollers never
      // see a queued state without a message behind it.
      statusFile.setCurrentStatus( CacheObjectStatus.QUEUED_FOR_PROCESSING );
      statusFile.close();
      
      trans.commit();
    }
    catch( Exception e )
    {
      // in the case of an error force a rollback
      try 
      {
        // Rollback is attempted only for an active transaction. A failure before begin, such as in
        // prepForCaching, leaves nothing to roll back.
        if( trans.getStatus() == Status.STATUS_ACTIVE )
        {
          trans.rollback();
        }
      }
      catch( SystemException se )
      {
        logger.log( Level.SEVERE, "Error rolling back JMS transaction", se );
      }
      
      logger.log( Level.SEVERE, "An exception was raised while attempting to queue the cache request.", e );
      throw new RenderingException( Locale.getDefault(), e, "TCM-92709", new Object[]{} );
    }
    finally
    {
      // Runs after early returns, successes and failures alike. A JMS close error is logged at
      // FINE, and the remaining JMS objects are not closed.
      try
      {
        if( statusFile != null )
        {
          statusFile.close();
        }
        
        if( queueConnection != null )
        {
          queueConnection.close();
        }
        
        if( jmsSession != null )
        {
          jmsSession.close();
        }
        
        if( cacheObjectProducer != null )
        {
          cacheObjectProducer.close();
        }
      }
      catch( JMSException je )
      {
        // only log it because this is not really a big enough error to merit
        // an overall error from this method
        logger.log( Level.FINE, "Error cleaning up JMS connections", je );
      }

      sw.stop(); 
    }
  }
  
  
  /**
   * Delegates to the adaptor after initialization. No page is queued here.
   */
  public List<PageInfo> getDocumentPageInfo( 
    String documentID,
    long   version ) throws RenderingException
  {
    checkInitialization();
    return adaptor.getDocumentPageInfo( documentID, version );
  }
  

  /**
   * When the whole document is IN_CACHE, the page is looked up in the cached page list. Otherwise
   * the single page is fetched through getObject, which blocks until it is cached, and its info is
   * read from the PNG stream.
   */
  public PageInfo getSinglePageInfo( 
                                     String documentID, 
                                     int    pageNumber, 
                                     long   version) throws RenderingException
  {
    checkInitialization();
    
    if( pageNumber < 1 ) 
    {
      throw new RenderingException(
          Locale.getDefault(),
          "TCM-92718",
          new Object[] { Integer.valueOf(pageNumber) } );
    }

    if( adaptor.getDocumentState( documentID, version ) == CacheObjectStatus.IN_CACHE )
    {
      List<PageInfo> pageList = adaptor.getDocumentPageInfo( documentID, version );
      // Fast path: the entry at index pageNumber-1 is used when its number matches. For example,
      // with page 3 removed the list is [1, 2, 4, 5]; asking for page 4 finds 5 at index 3, and
      // asking for page 5 exceeds the size, so both fall to the scan below.
      if( pageList != null && pageNumber <= pageList.size() && pageList.get( pageNumber-1).getPageNumber() == pageNumber )
      {
        return pageList.get( pageNumber-1);
      }
      else if( pageList != null )
      {
        // special case - if a single page is deleted or compressed in a document and therefor
        // fewer pages than originally expected, then the page number may no longer indicate
        // where in the list, the correct page will be returned requiring a loop over the
        // full page list
        for( PageInfo page: pageList )
        {
          if( page.getPageNumber() == pageNumber )
          {
            return page;
          }
        }
      }
      
      // Returned when the list is null or has no entry with that page number.
      return null;
    }
    else
    {
      // document isn't cached yet, go get the page in question and return it
      CacheResults page = null;
      try 
      {
        page = getObject( documentID, pageNumber, pageNumber, 
                          version, CacheObjectType.DOCUMENT_PAGE );
        
        // The start and end pages are the same, so the result holds exactly one stream, the one
        // for the requested page.
        return PngUtils.getPageInfoOfStream( page.getObjects().get( 0 ), pageNumber );
      }
      catch( IOException e )
      {
        throw new RenderingException( Locale.getDefault(), e, "TCM-92724", new Object[]{});
      }
      finally
      {
        if( page != null ) page.close();  // be sure to release our streams
      }
    }
  }
  
  /**
   * Makes one pass over the range, and the first page that is not cached decides the status.
   * NOT_CACHED or ERROR pages are requeued at high priority and reported as QUEUED_FOR_PROCESSING;
   * other states are reported as they are. Streams are opened only when all pages are cached, one
   * per page in order: pages 1 to 3 give three streams, and ANNOTATION gives one.
   */
  private CacheResults getCacheResultForObject(
                                               String objectID, 
                                               int pageNumber,
                                               int endPageNumber, 
                                               long version, 
                                               CacheObjectType objectType) throws RenderingException
  {
    if( pageNumber < 1 )
    {
      throw new RenderingException(
          Locale.getDefault(),
          "TCM-92718",
          new Object[] { Integer.valueOf(pageNumber) } );
    }

    if( pageNumber > endPageNumber )
    {
      throw new RenderingException(
          Locale.getDefault(),
          "TCM-92719",
          new Object[] { Integer.valueOf(pageNumber), Integer.valueOf(endPageNumber) });
    }
    
    OperationStopwatch sw = new OperationStopwatch( "Get Cache Results for Object " + objectID );
    
    try
    {
      CacheResults cacheResult = new CacheResults( objectType, pageNumber, endPageNumber );
      
      boolean docCached = true;
      
      for( int currentPage = pageNumber; currentPage <= endPageNumber; currentPage++ )
      {
        CacheObjectID id = new CacheObjectID( objectID, 
                                              objectType,
                                              currentPage, 
                                              version );
        
        CacheObjectStatus pageStatus = adaptor.getObjectState( id );
        
        if( pageStatus == CacheObjectStatus.IN_CACHE )
        {
          if( objectType == CacheObjectType.ANNOTATION )
          {
            // only get the first set of annotations
            break;
          }
        }
        else
        {
          // document or part of the document isn't cached
          docCached = false;
          
          // ERROR pages are resubmitted here, so an ERROR seen by a caller comes from the
          // CacheResults status, not from a page state.
          if( pageStatus == CacheObjectStatus.NOT_CACHED || pageStatus == CacheObjectStatus.ERROR )
          {
            beginCacheObject( id, CachePriority.CACHE_PRIORITY_HIGH );
            cacheResult.setCacheStatus( CacheObjectStatus.QUEUED_FOR_PROCESSING );
          }
          else
          {
            cacheResult.setCacheStatus( pageStatus ); 
          }
          
          break;
        }
      }
      
      if( docCached )
      {
        cacheResult.setCacheStatus( CacheObjectStatus.IN_CACHE );
        
        // A second pass opens the streams only after every state check passed, so no streams are
        // left open when the result is incomplete.
        List<InputStream> pageSet = new ArrayList<InputStream>();
        
        for( int currentPage = pageNumber; currentPage <= endPageNumber; currentPage++ )
        {
          CacheObjectID id = new CacheObjectID( objectID, objectType, currentPage, version);
          pageSet.add( adaptor.loadObject(id) );
          
          if( objectType == CacheObjectType.ANNOTATION )
          {
            // only get the first set of annotations
            break;
          }
        }
        
        cacheResult.setObjects( pageSet );
      }
      
      return cacheResult;
    }
    finally
    {
      sw.stop( );
    }
  }
  
  /**
   * Loads the adaptor and repository lazily when they are missing. A loader's RenderingException
   * propagates to the caller. A blank or null cache path fails every request with TCM-92730.
   */
  private void checkInitialization() throws RenderingException 
  {
    if( adaptor == null )
    {
      adaptor = StorageAdaptorFactory.loadStorageAdaptor();
    }
    
    if( config == null )
    {
      config = RepositoryFactory.loadRepository();
    }
    
    if( config.getCachePath() == null || config.getCachePath().trim().length() == 0 )
    {
      throw new RenderingException( Locale.getDefault(), "TCM-92730", new Object[]{});
    }
  }
}
