package oracle.imaging.viewer.cache.repository;

import java.io.InputStream;

import javax.activation.DataHandler;

import oracle.imaging.RenderingException;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectID;
import oracle.imaging.viewer.cache.common.UsersAnnotationSecurity;

/**
 * The cache copy repository is a logical entity that provides access to
 * stored properties and data that are required by the IpmCacheProcessor
 * implementation and the caching subsystem to properly operate.
 *  
 */
public interface CacheRepository
{
  /**
   * Method to test and extract the document content from the repository
   * @param objectID - document key - parameterized using a CacheObjectID
   * @return - InputStream object from which the document can be read.
   * @throws RenderingException - on any error
   */
  public InputStream retrieveDocument(CacheObjectID objectID) throws RenderingException;
  
  /**
   * Method to retrieve the annotation content from the repository for the specified document
   * @param objectID - document key - parameterized using a CacheObjectID
   * @return - a DataHandler object that can be queried for the annotation data
   * @throws RenderingException - on any error
   */
  public DataHandler retrieveAnnotations(CacheObjectID objectID) throws RenderingException;

  /**
   * Method to retrieve the annotation content from the repository for the specified document and version number.
   * @param docID - document key - the ID of the document
   * @param majorVersion - the version of the document to use.
   * @return A DataHandler object that can be queried for the annotation data
   * @throws RenderingException on any error.
   */
  public DataHandler retrieveAnnotations(String docID, long majorVersion) throws RenderingException;
  
  /**
   * Method to return the root path of the document cache.  The path information comes from the repository
   * property page
   * @return String - the name of the path to the directory where the cache copies will be stored.  Returns null if
   * the path was not found in the database. 
   * @throws RenderingException - for any processing errors.
   */
  public String getCachePath() throws RenderingException;
  
  /**
   * Method to return the number of days that a cache object is to be kept without access.
   * the value is programmable in the repository module properties
   * @return number of days as an int
   * @throws RenderingException
   */
  public int getCacheDays() throws RenderingException;
  
  /**
   * Method to return whether cached objects are stored encrypted.
   * @return Boolean object representing the state of the property
   * @throws RenderingException for any processing errors
   */
  public Boolean getCacheUsingEncryption() throws RenderingException;
  
  /**
   * Method to return the annotation security processor to use.  The implementation implied that there may
   * be different user based security implementations.  This method will return the one
   * to use given the current user context.
   * @param securityContext - implementation-dependent context from which the correct transaction can be extracted
   * @param objectName - the name of the object in the content repository that the caller wants to query
   * @return an implementation of the UsersAnnotationSecurity interface
   * @throws RenderingException - any processing errors
   */
  public UsersAnnotationSecurity getAnnotationSecurity(Object securityContext, String objectName) throws RenderingException;

  /**
   * Method to return the location where the font subsytem should look for GD font files.
   * @return a string with the path to the font directory
   * @throws RenderingException
   */
  public String getGDFontPath() throws RenderingException;
  
  /**
   * Method to return the maximum number of pages that can be returned from
   * a multi-page document view by the viewer.  This value is set up as a 
   * module property in the repository.
   * @return int - maximum number of pages
   * @throws RenderingException
   */
  public int getViewerMaxPages() throws RenderingException;
 
  /**
   * Method to return the transform time out value in milliseconds.  On any subsystem 
   * that requires it there should be a value specified in the repository module properties 
   * screen.
   * @return - the time as a long value
   * @throws RenderingException for any processing issues
   */
  public Long getOITProcessTimeout() throws RenderingException;

  /**
   * Method to return the preferred dpi to use for converting documents. 
   * This value is used to determine the resolution at which to convert.
   * On any subsystem that requires it there should be a value specified 
   * in the repository module properties screen.
   * @return - the preferred DPI as an Integer
   * @throws RenderingException for any processing issues
   */
  public Integer getPreferredDpi() throws RenderingException;

  /**
   * Method to select and return the latest version of document.
   * @param docId id of the document
   * @return the latest version of document
   * @throws RenderingException for any processing issues
   */
  public long findLatestVersion(String docId) throws RenderingException;

  /**
   * Method to return the property maintainImageDimensions, which defines whether or not the PDF conversion occurs with
   * a specific resolution calculation or not.  On any subsystem that requires it there should be a value specified 
   * in the repository module properties screen.
   */
  public boolean getMaintainImageDimensions() throws RenderingException;
}
