package oracle.imaging.viewer.cache.repository;

import java.util.Locale;

import oracle.imaging.RenderingException;

/**
 * Factory class for returning the proper repository object based on
 * the custom IpmCacheProcessor implementation.  This factory
 * is designed to provide the last piece of implementation specific code
 * to return an implementation of the CacheRepository interface. The entire 
 * caching subsystem is driven from this object.
 */
public class RepositoryFactory
{
  // The name of the class to instantiate.  Clients are
  // provided a custom implementation of the interface
  public static final String REPOSITORY_CLASS = 
      "oracle.imaging.viewer.repository.ipm.IpmCacheRepository";
 
  /**
   * Static load method that instantiates and returns the a 
   * CacheRepository object based on the static property
   * REPOSITORY_CLASS.  This method should remain as static
   * except for implementation-specific custom instances
   * 
   * @return the custom CacheRepository object.
   * 
   * @throws RenderingException for any processing issues, wrapping
   * the underlying cause.
   */
  public static CacheRepository loadRepository() throws RenderingException 
  {
    // The class is loaded by name at run time, so this module has no compile-time dependency on
    // the implementation. Only a missing class maps to TCM-92714.
    try
    {
      Class<?> repositoryClass = Class.forName(REPOSITORY_CLASS);
      // The class needs an accessible no-argument constructor. A class that does not implement
      // CacheRepository fails the cast, and that failure is reported as TCM-92715 like any other
      // instantiation error.
      CacheRepository reposInterface = (CacheRepository)repositoryClass.newInstance();
      return reposInterface;
    }
    catch(ClassNotFoundException e)
    {
      // if the class isn't found then this isn't a custom implementation for this piece of the code.
      throw new RenderingException(Locale.getDefault(), e, "TCM-92714",
                                   new Object[]{REPOSITORY_CLASS});
    }
    catch(Exception e)
    {
      // otherwise the custom implementation could not be instantiated, throw an exception.
      throw new RenderingException(Locale.getDefault(), e, "TCM-92715", 
                                   new Object[]{REPOSITORY_CLASS});
    }
  }
}
