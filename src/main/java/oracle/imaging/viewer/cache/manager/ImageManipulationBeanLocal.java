/*
 * Empty local business interface that the remote ImageManipulationBean interface extends.
 */
package oracle.imaging.viewer.cache.manager;

import javax.ejb.Local;

@Local
public interface ImageManipulationBeanLocal
{
  
}
