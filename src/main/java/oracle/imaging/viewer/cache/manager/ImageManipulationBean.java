/*
 * Remote view of the image manipulation bean. renderImage turns a session object, a document id, a
 * version and render options into a rendered image stream, and WLS_JNDI_NAME holds its lookup
 * name.
 */
package oracle.imaging.viewer.cache.manager;

import java.io.InputStream;

import javax.ejb.Remote;

import oracle.imaging.RenderingException;
import oracle.imaging.rendering.options.RenderOptions;

@Remote
public interface ImageManipulationBean extends ImageManipulationBeanLocal
{
  public final static String WLS_JNDI_NAME = "OracleIPM-viewer-cache-ImageManipulationBean#oracle.imaging.viewer.cache.manager.ImageManipulationBean";

  public InputStream renderImage( 
    Object ipmSession,
    String documentID,
    long version,
    RenderOptions options ) throws RenderingException;
  
}
