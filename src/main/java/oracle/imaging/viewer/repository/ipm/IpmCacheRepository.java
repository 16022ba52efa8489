/*
 * Serves the viewer cache's requests from an on-disk document store and a settings object, with
 * each getter reading one setting and passing a default for it. Documents and annotations are both
 * located through getVersionDirectory, which turns a negative version into the highest numeric
 * version subdirectory by way of findLatestVersion and rejects versions that have no directory.
 */
package oracle.imaging.viewer.repository.ipm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.util.ByteArrayDataSource;

import oracle.imaging.RenderingException;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectID;
import oracle.imaging.viewer.cache.common.UsersAnnotationSecurity;
import oracle.imaging.viewer.cache.repository.CacheRepository;

/**
 * The imaging repository of the viewer cache.  Its properties come from the settings file;
 * its documents from a document store on disk laid out as
 * <pre>
 *   &lt;document.store&gt;/&lt;document id&gt;/&lt;version&gt;/document          the document, an image file
 *   &lt;document.store&gt;/&lt;document id&gt;/&lt;version&gt;/annotations.xml   its annotations, if it has any
 * </pre>
 * The annotation security of a user, whose user token is the user's name, is the setting
 * annotation.security.&lt;user&gt;, a list of the permissions hidden, restricted and standard.
 */
public class IpmCacheRepository implements CacheRepository
{
  private static final String DOCUMENT_FILE = "document";
  private static final String ANNOTATIONS_FILE = "annotations.xml";
  private static final String NO_ANNOTATIONS = "<annotations/>";

  private IpmSystemConfig settings = new IpmSystemConfig();

  /**
   * The caller owns the returned stream and must close it. A missing version directory fails
   * inside getVersionDirectory, and a missing document file fails here.
   */
  public InputStream retrieveDocument(CacheObjectID objectID) throws RenderingException
  {
    File document = new File(getVersionDirectory(objectID.getDocumentID(), objectID.getVersion()), DOCUMENT_FILE);
    try
    {
      return new BufferedInputStream(new FileInputStream(document));
    }
    catch(FileNotFoundException e)
    {
      throw new RenderingException(Locale.getDefault(), e, "TCM-92710",
                                   new Object[] {objectID.getDocumentID(), objectID.getVersion()});
    }
  }

  public DataHandler retrieveAnnotations(CacheObjectID objectID) throws RenderingException
  {
    return retrieveAnnotations(objectID.getDocumentID(), objectID.getVersion());
  }

  /**
   * A majorVersion below 0 resolves to the latest version before the file is looked up.
   */
  public DataHandler retrieveAnnotations(String docID, long majorVersion) throws RenderingException
  {
    File annotations = new File(getVersionDirectory(docID, majorVersion), ANNOTATIONS_FILE);
    // isFile is false for a directory named annotations.xml, so that case also yields the empty
    // set.
    if(annotations.isFile())
      return new DataHandler(new FileDataSource(annotations));

    // a document without annotations has an empty annotation set
    return new DataHandler(new ByteArrayDataSource(NO_ANNOTATIONS.getBytes(StandardCharsets.UTF_8), "text/xml"));
  }

  public String getCachePath() throws RenderingException
  {
    return settings.getProperty("cache.path", "cache");
  }

  public int getCacheDays() throws RenderingException
  {
    // A value that is not an integer makes parseInt throw NumberFormatException, not
    // RenderingException. The same holds for the numeric getters below.
    return Integer.parseInt(settings.getProperty("cache.days", "30"));
  }

  public Boolean getCacheUsingEncryption() throws RenderingException
  {
    // Boolean.valueOf gives true only for "true" in any letter case; any other value is false.
    return Boolean.valueOf(settings.getProperty("cache.encryption", "false"));
  }

  public UsersAnnotationSecurity getAnnotationSecurity(Object securityContext, String objectName) throws RenderingException
  {
    // The context is concatenated as a string, so a null context reads the key
    // annotation.security.null. Lower-casing with Locale.ROOT lets "Hidden" match, and because of
    // the contains checks "hidden,standard" sets both flags.
    String permissions = settings.getProperty("annotation.security." + securityContext, "").toLowerCase(Locale.ROOT);
    return new UsersAnnotationSecurity(objectName, permissions.contains("hidden"),
                                       permissions.contains("restricted"), permissions.contains("standard"));
  }

  public String getGDFontPath() throws RenderingException
  {
    return settings.getProperty("gd.font.path", "");
  }

  public int getViewerMaxPages() throws RenderingException
  {
    return Integer.parseInt(settings.getProperty("viewer.max.pages", "100"));
  }

  public Long getOITProcessTimeout() throws RenderingException
  {
    return Long.valueOf(settings.getProperty("oit.process.timeout", "60000"));
  }

  public Integer getPreferredDpi() throws RenderingException
  {
    return Integer.valueOf(settings.getProperty("preferred.dpi", "200"));
  }

  /**
   * Entries are compared as numbers, not text: the entries 1, 3, 10 and tmp give 10. list returns
   * null when the document directory does not exist.
   */
  public long findLatestVersion(String docId) throws RenderingException
  {
    long latest = -1;
    String[] versions = new File(getDocumentStore(), docId).list();
    if(versions != null)
    {
      for(String version : versions)
      {
        // Only all-digit names count, though plain files with such names also count here, because
        // isDirectory is checked only later.
        if(version.matches("\\d+"))
          latest = Math.max(latest, Long.parseLong(version));
      }
    }

    // An empty document directory, or one with no numeric entries, fails here.
    if(latest < 0)
      throw new RenderingException(Locale.getDefault(), "TCM-92710", new Object[] {docId});
    return latest;
  }

  public boolean getMaintainImageDimensions() throws RenderingException
  {
    return Boolean.parseBoolean(settings.getProperty("maintain.image.dimensions", "false"));
  }

  // the directory of a version of the document; a version below 0 is the latest one
  private File getVersionDirectory(String docId, long version) throws RenderingException
  {
    if(version < 0)
      version = findLatestVersion(docId);

    // For the document id DOC1 and version 3, this is <store>/DOC1/3.
    File versionDirectory = new File(new File(getDocumentStore(), docId), String.valueOf(version));
    if(!versionDirectory.isDirectory())
      throw new RenderingException(Locale.getDefault(), "TCM-92710", new Object[] {docId, version});
    return versionDirectory;
  }

  private File getDocumentStore()
  {
    // The relative default resolves against the process's working directory.
    return new File(settings.getProperty("document.store", "store"));
  }
}
