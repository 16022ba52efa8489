/*
 * Remote view of the cache manager, which ViewerCacheLauncher looks up by WLS_JNDI_NAME.
 */
package oracle.imaging.viewer.cache.manager;

import javax.ejb.Remote;

@Remote
public interface ViewerCache extends CacheManagerLocal
{
  public final static String WLS_JNDI_NAME = "ejb.oracle.imaging.viewer.CacheManager#oracle.imaging.viewer.cache.manager.ViewerCache";
}
