package oracle.imaging.viewer.cache;

import javax.ejb.Remote;

/**
 * Business interface of the timer bean that runs the cache cleanup.
 */
@Remote
public interface CacheManagerTimer
{

}
