package oracle.imaging.viewer.repository.ipm;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import oracle.imaging.RenderingException;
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
import oracle.imaging.viewer.cache.storage.disk.utils.ObjectDiskUtils;

import org.w3c.dom.NodeList;

/**
 * Converts a queued document version of the repository into cache objects: one PNG a page
 * (with the page's DPI), the ".info" file of the pages and the ".ann" annotations.  Any image
 * that ImageIO reads is a document, a multi-page TIFF included.
 */
public class IpmCacheProcessor
{
  private static final double MM_PER_INCH = 25.4;
  private static final int LOCK_TRIES = 600;
  private static final long LOCK_WAIT_MS = 100;

  private Logger logger = CacheUtils.createLogger();

  /**
   * Caches the whole document version of the object, whatever object type was asked for.
   * The status ends IN_CACHE, or ERROR when the document cannot be converted.
   */
  public void cacheDocument(CacheObjectID requested)
  {
    OperationStopwatch sw = new OperationStopwatch("Cache document " + requested.getDocumentID());
    StatusFile status = null;
    try
    {
      CacheObjectID objectID = new CacheObjectID(requested.getDocumentID(), CacheObjectType.DOCUMENT_PAGE, 1,
                                                 requested.getVersion());
      status = new StatusFile(objectID, true);
      // the requester keeps the status file locked until the request is queued, and another
      // request for the document keeps it while caching: wait until it is free
      for(int tries = 0; !status.isLockAttained() && tries < LOCK_TRIES; tries++)
      {
        status.close();
        Thread.sleep(LOCK_WAIT_MS);
        status = new StatusFile(objectID, true);
      }

      if(!status.isLockAttained() || status.getCurrentStatus() == CacheObjectStatus.IN_CACHE)
        return;

      status.setCurrentStatus(CacheObjectStatus.PROCESSING);

      CacheRepository repository = RepositoryFactory.loadRepository();
      CacheStorageInterface adaptor = StorageAdaptorFactory.loadStorageAdaptor();
      File tempDir = new File(adaptor.getTransformTempDirectory(objectID));

      int pageCount = convertDocument(repository, objectID, tempDir);

      CacheObjectID annotID = new CacheObjectID(objectID.getDocumentID(), CacheObjectType.ANNOTATION, 1,
                                                objectID.getVersion());
      try (InputStream annotations = repository.retrieveAnnotations(annotID).getInputStream())
      {
        Files.copy(annotations, cacheFile(tempDir, ObjectDiskUtils.getPathForObjectFile(annotID, repository.getCachePath())).toPath(),
                   StandardCopyOption.REPLACE_EXISTING);
      }

      adaptor.saveTempFilesToCacheStorage(tempDir.getPath(), objectID);
      status.setPageCount(pageCount, CacheObjectStatus.IN_CACHE);
    }
    catch(Exception e)
    {
      logger.log(Level.SEVERE, "The document " + requested.getDocumentID() + " could not be cached", e);
      try
      {
        if(status != null)
          status.setCurrentStatus(CacheObjectStatus.ERROR);
      }
      catch(RenderingException se)
      {
        logger.log(Level.SEVERE, "The error state could not be saved", se);
      }
    }
    finally
    {
      if(status != null)
        status.close();
      sw.stop();
    }
  }

  // writes a PNG for each page of the document, and the .info file of the pages; returns the page count
  private int convertDocument(CacheRepository repository, CacheObjectID objectID, File tempDir)
    throws IOException, RenderingException
  {
    String cachePath = repository.getCachePath();
    int preferredDpi = repository.getPreferredDpi();
    try (InputStream document = repository.retrieveDocument(objectID);
         ImageInputStream input = ImageIO.createImageInputStream(document))
    {
      Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
      if(!readers.hasNext())
        throw new IOException("The document " + objectID.getDocumentID() + " is not an image that can be read");

      ImageReader reader = readers.next();
      reader.setInput(input);
      int pageCount = reader.getNumImages(true);
      File infoFile = cacheFile(tempDir, ObjectDiskUtils.getPathStringForObjectInfo(objectID.getDocumentID(),
                                                                                   objectID.getVersion(), cachePath));
      try (ObjectOutputStream info = new ObjectOutputStream(new FileOutputStream(infoFile)))
      {
        for(int page = 1; page <= pageCount; page++)
        {
          IIOImage pageImage = reader.readAll(page - 1, null);
          BufferedImage image = (BufferedImage)pageImage.getRenderedImage();
          int horizontalDpi = getDpi(pageImage.getMetadata(), "HorizontalPixelSize", preferredDpi);
          int verticalDpi = getDpi(pageImage.getMetadata(), "VerticalPixelSize", preferredDpi);

          CacheObjectID pageID = new CacheObjectID(objectID.getDocumentID(), CacheObjectType.DOCUMENT_PAGE, page,
                                                   objectID.getVersion());
          writePng(image, horizontalDpi, verticalDpi, cacheFile(tempDir, ObjectDiskUtils.getPathForObjectFile(pageID, cachePath)));
          info.writeObject(new PageInfo(page, image.getWidth(), image.getHeight(), horizontalDpi, verticalDpi));
        }
      }
      reader.dispose();
      return pageCount;
    }
  }

  // the file of the given cache name in the transform directory
  private File cacheFile(File tempDir, String cacheName)
  {
    return new File(tempDir, new File(cacheName).getName());
  }

  // the DPI that the image's standard metadata gives as the millimetres of a pixel, else the preferred one
  private int getDpi(IIOMetadata metadata, String pixelSize, int preferredDpi)
  {
    if(metadata == null || !metadata.isStandardMetadataFormatSupported())
      return preferredDpi;

    IIOMetadataNode root = (IIOMetadataNode)metadata.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
    NodeList sizes = root.getElementsByTagName(pixelSize);
    if(sizes.getLength() == 0)
      return preferredDpi;

    double millimetres = Double.parseDouble(((IIOMetadataNode)sizes.item(0)).getAttribute("value"));
    return (millimetres > 0) ? (int)Math.round(MM_PER_INCH / millimetres) : preferredDpi;
  }

  private void writePng(BufferedImage image, int horizontalDpi, int verticalDpi, File pngFile) throws IOException
  {
    ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
    IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);

    // the PNG writer takes these values as pixels per millimetre (as ImageManipulationEJB
    // relies on too), while the reader gives millimetres per pixel
    IIOMetadataNode horizontal = new IIOMetadataNode("HorizontalPixelSize");
    horizontal.setAttribute("value", Double.toString(horizontalDpi / MM_PER_INCH));
    IIOMetadataNode vertical = new IIOMetadataNode("VerticalPixelSize");
    vertical.setAttribute("value", Double.toString(verticalDpi / MM_PER_INCH));
    IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
    dimension.appendChild(horizontal);
    dimension.appendChild(vertical);
    IIOMetadataNode root = new IIOMetadataNode(IIOMetadataFormatImpl.standardMetadataFormatName);
    root.appendChild(dimension);
    metadata.mergeTree(IIOMetadataFormatImpl.standardMetadataFormatName, root);

    try (ImageOutputStream output = ImageIO.createImageOutputStream(pngFile))
    {
      writer.setOutput(output);
      writer.write(new IIOImage(image, null, metadata));
    }
    writer.dispose();
  }
}
