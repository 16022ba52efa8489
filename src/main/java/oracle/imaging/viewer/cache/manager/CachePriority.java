package oracle.imaging.viewer.cache.manager;

/**
 * The JMS priorities with which cache requests are queued.
 */
public enum CachePriority
{
  CACHE_PRIORITY_NORMAL( 4 ),
  CACHE_PRIORITY_HIGH( 9 );

  private int priority;

  private CachePriority( int priority )
  {
    this.priority = priority;
  }

  public int getPriority()
  {
    return priority;
  }
}
