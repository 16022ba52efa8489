/*
 * Listens on the FillViewerCacheQueue JMS queue and passes the CacheObjectID in each message to
 * IpmCacheProcessor.cacheDocument. That call converts the whole document version into cache
 * objects and sets its status file to IN_CACHE or ERROR.
 */
package oracle.imaging.viewer.cache;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectID;
import oracle.imaging.viewer.repository.ipm.IpmCacheProcessor;

/**
 * Reader of the FillViewerCacheQueue: caches the document version of each queued CacheObjectID.
 */
@MessageDriven(name = "FillViewerCache", activationConfig = {
    @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue"),
    @ActivationConfigProperty(propertyName = "destination", propertyValue = "FillViewerCacheQueue") })
public class FillViewerCacheBean implements MessageListener
{
  public void onMessage( Message message )
  {
    try
    {
      new IpmCacheProcessor().cacheDocument( ( CacheObjectID ) ( ( ObjectMessage ) message ).getObject() );
    }
    catch( JMSException e )
    {
      // Only a JMSException from getObject ends up here, because cacheDocument catches and logs
      // its own exceptions.
      ExceptionHandler.logAndIgnoreException( e );
    }
  }
}
