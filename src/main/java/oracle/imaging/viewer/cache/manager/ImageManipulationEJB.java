package oracle.imaging.viewer.cache.manager;

import java.awt.AlphaComposite;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.RotationAnnot;
import oracle.imaging.RenderingException;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.rendering.annotation.AnnotSerializer;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.rendering.annotation.RenderSession;
import oracle.imaging.rendering.options.RenderOptions;
import oracle.imaging.rendering.surfaces.ImagingGraphics;
import oracle.imaging.rendering.surfaces.annotations.base.Annotation;
import oracle.imaging.rendering.surfaces.annotations.base.AnnotationBase;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectType;
import oracle.imaging.viewer.cache.cachedobject.PageInfo;
import oracle.imaging.viewer.cache.common.CacheUtils;
import oracle.imaging.viewer.cache.common.OperationStopwatch;
import oracle.imaging.viewer.cache.common.UsersAnnotationSecurity;
import oracle.imaging.viewer.cache.repository.CacheRepository;
import oracle.imaging.viewer.cache.repository.RepositoryFactory;

/**
 * Session bean implementation for image editing. Renders an image (annotation burn-in,
 * rotation and scaling) in a single call.
 */
@Stateless(name="ImageManipulationBean", mappedName="OracleIPM-viewer-cache-ImageManipulationBean")
@TransactionManagement(TransactionManagementType.BEAN)
public class ImageManipulationEJB implements ImageManipulationBean, ImageManipulationBeanLocal {
    private final double MM_PER_INCH = 25.4;
    private ViewerCache imageCache;
    private Logger logger = CacheUtils.createLogger();
    private CacheRepository repository;
    private boolean debugOutput = false;
    
    public ImageManipulationEJB() {
        super();
    }
    
    @PostConstruct
    public void postConstruct() {
        try {
            InitialContext ic = new InitialContext();
            // A failed lookup is only logged, which leaves imageCache null for every later call on
            // this instance.
            this.imageCache = (ViewerCache)ic.lookup("ejb.oracle.imaging.viewer.CacheManager#oracle.imaging.viewer.cache.manager.ViewerCache");
        } catch (NamingException e) {
            ExceptionHandler.logAndIgnoreException(e);
        }
    }
    /**
     * Render the image according to the specified parameters.  This operation will be synchronous, returning
     * a non-null InputStream only when the image is ready to be displayed.
     * @param userToken token of the calling user, used for annotation security
     * @param documentID for the cached document
     * @param version document version
     * @param renderProps Rendering options
     * @return Rendered image data
     */
    @Override
    public InputStream renderImage(Object userToken, String documentID, long version, RenderOptions renderProps)
    throws RenderingException {
        CacheResults pageResult = null;
        InputStream annotDataInputStream = null;
        OperationStopwatch sw = new OperationStopwatch("Render Image");
        try {
            // The repository is loaded lazily, once per bean instance. getAnnotationsToBurnin
            // reads it too, so that method needs this call to have run first on the instance.
            if (this.repository == null) {
                this.repository = RepositoryFactory.loadRepository();                
            }
            /* 
             * first load the page into the cache.  if it is already cached this will be a no-op.  if 
             * it is not cached at this point we want to make sure it is in cache
             */
            pageResult = loadObject(documentID, renderProps.getPageNumber(), CacheObjectType.DOCUMENT_PAGE, version);
            
            /* Get the page dimensions for the requested page */
            PageInfo pageDims = loadPageDimensions(documentID, renderProps.getPageNumber(), version);
            
            OperationStopwatch annotSw = new OperationStopwatch("   Annotation prep");
            DataHandler annotData = this.repository.retrieveAnnotations(documentID, version);
            AnnotSerializer serializer = new AnnotSerializer(); 
            // This stream is kept in a field outside the try block so that the finally block can
            // close it on every path.
            annotDataInputStream = annotData.getInputStream();
            AnnotationSet allAnnots = serializer.deserializeAnnotationStream(annotDataInputStream);
            annotSw.stop();
            // When the repository does not keep image dimensions, the fit is FITSCALE at 100 with
            // ZERO rotation, and nothing is left to burn in, the cached page is returned
            // unchanged. pageResult is still closed by the finally block after that return.
            AnnotationSet burnInAnnots = getAnnotationsToBurnin(userToken, documentID, allAnnots, renderProps);

            /*
             * if the repository is not set up to "maintain image dimensions" and the caller indicates
             * that the image should "fit scale" and the scale factor is 100% and the rotation is "zero"
             * and there are no annotations to burn in, then return the image unchanged from the cache.
             */
            if (!this.repository.getMaintainImageDimensions() &&
                renderProps.getFitMode() == RenderOptions.FitMode.FITSCALE &&
                renderProps.getScaleFactor() == 100 &&
                renderProps.getRotation() == RenderOptions.RotationStop.ZERO &&
                burnInAnnots.getCount() == 0)
                /* just return the input stream as is */
                return pageResult.detatchObject(0);

            // Only the first stream is decoded, because loadObject stores exactly one for a
            // document page.
            OperationStopwatch readSw = new OperationStopwatch("   Read image");
            /* read the image from the cache */
            BufferedImage originalImage = ImageIO.read(pageResult.getObjects().get(0));
            readSw.stop();

            /* burn in the annotations to the image using the given rotation.  this will return a new image
             * that is rotated as requested.
             */
            BufferedImage annotatedImage = this.burnInAnnotations(originalImage, pageDims, burnInAnnots, renderProps);
            this.writeDebugOutput(annotatedImage);
            
            /* now scale the image */
            BufferedImage finalImage = this.scaleImage(annotatedImage, pageDims, renderProps);            
            this.writeDebugOutput(finalImage);
            
            /* convert the buffered image into a stream */
            return (this.convertImageToStream(finalImage, pageDims));
        } catch (InterruptedException e) {
            // InterruptedException can only come from loadObject and maps to TCM-92723.
            // IOException maps to TCM-92724.
            throw new RenderingException(Locale.getDefault(), e, "TCM-92723", new Object[0]);
        } catch (IOException e) {
            throw new RenderingException(Locale.getDefault(), e, "TCM-92724", new Object[0]);
        } finally {
            sw.stop();
            if (pageResult != null) {
                pageResult.close();
            }
            if (annotDataInputStream != null) {
                // Close failures are swallowed so they cannot replace the result or an exception
                // already thrown.
                try { annotDataInputStream.close(); } catch (Exception e) {}
            }
        }
    }
    
    /**
     * Convert the given buffered image to an InputStream.
     * @param imageToStream
     * @param origPageDims
     * @return
     * @throws RenderingException
     */
    private InputStream convertImageToStream(BufferedImage imageToStream, PageInfo origPageDims) throws RenderingException {
        OperationStopwatch sw = new OperationStopwatch("Convert buffered image to input stream");
        ImageWriter writer = null;
        IIOMetadata metadata  = null;
        ImageWriteParam writeParam = null;
        
        /* obtain a reference to a PNG writer */
        Iterator<ImageWriter> writerItr = ImageIO.getImageWritersByFormatName("png");
        while (writerItr.hasNext()) {
            writer = writerItr.next();
            writeParam = writer.getDefaultWriteParam();
            /* obtain the type specifier (i.e sample and color models for the final image) */
            ImageTypeSpecifier typeSpecifier = 
                     ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB);
            // The metadata is built for TYPE_INT_RGB whatever the image type. That matches,
            // because burnInAnnotations always returns a TYPE_INT_RGB surface and scaleImage
            // either returns that surface or copies its type.
            metadata = writer.getDefaultImageMetadata(typeSpecifier, writeParam);

            // If no PNG writer has writable metadata that supports the standard format, the loop
            // ends with the last writer examined still selected. Only an empty iterator leaves
            // these null.
            if (!metadata.isReadOnly() &&
                metadata.isStandardMetadataFormatSupported())
                break;
        }
        // With no PNG writer at all, all three stay null and the method throws TCM-92725 below.
        if (writer != null && metadata != null && writeParam != null) {
            /* now create an image output stream so we can write the image */
            MemoryCacheImageOutputStream imageStream = null;
            ByteArrayInputStream returnStream = null;
            try {
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                imageStream = new MemoryCacheImageOutputStream(bytesOut);

                /* 
                 * Calculate the original page size relative to 96 DPI, the density
                 * the Java rendering uses by default.
                 */
                float origWidth = origPageDims.getWidth() / 96.0F * origPageDims.getHorizontalDpi() / origPageDims.getHorizontalDpi();
                float origHeight = origPageDims.getHeight() / 96.0F * origPageDims.getVerticalDpi() / origPageDims.getVerticalDpi();

                /* get a DPI scale, rounded to the nearest whole value */
                int horizDpi = Math.round(imageToStream.getWidth() / origWidth);
                // Both DPI values are final pixels per original page inch at 96 DPI. Example: a
                // page 816 wide gives origWidth 8.5, and a final image 1700 pixels wide gives
                // horizDpi 200.
                int vertDpi = Math.round(imageToStream.getHeight() / origHeight);
                
                /* set the appropriate DPI meta-data in the new image */
                this.setPngDpiMetadata(metadata, horizDpi, vertDpi);

                /* send the writer output to our memory cache output stream */
                writer.setOutput(imageStream);

                /* write the image to the output stream now */
                writer.write(metadata, new IIOImage(imageToStream, null, metadata), writeParam);

                /* flush all pending bits out to the stream before returning */ 
                imageStream.flush();

                // This must follow flush, or bytes still cached in imageStream would be missing
                // from the returned array.
                returnStream = new ByteArrayInputStream(bytesOut.toByteArray());
                
                } catch (IOException e) {
                    throw new RenderingException(Locale.getDefault(), e, "TCM-92724", new Object[0]);
                } finally {
                    if (imageStream != null) {
                        try { imageStream.close(); } catch (Exception e) { logger.log(Level.FINE, "Error closing ImageOutputStream during image conversion", e); }
                    }
                    sw.stop();
                }
                
                return returnStream;
        }
        
        throw new RenderingException(Locale.getDefault(), "TCM-92725", new Object[0]);
    }
    
    /**
     * Update the PNG image meta-data with the horizontal and vertical density settings.
     * @param metadata
     * @param horizDpi
     * @param vertDpi
     */
    private void setPngDpiMetadata(IIOMetadata metadata, int horizDpi, int vertDpi) throws IIOInvalidTreeException {
        double horizDotsPerMilli = (horizDpi / this.MM_PER_INCH);
        double vertDotsPerMilli = (vertDpi / this.MM_PER_INCH);

        IIOMetadataNode horiz = new IIOMetadataNode("HorizontalPixelSize");
        horiz.setAttribute("value", Double.toString(horizDotsPerMilli));

        IIOMetadataNode vert = new IIOMetadataNode("VerticalPixelSize");
        vert.setAttribute("value", Double.toString(vertDotsPerMilli));

        IIOMetadataNode dim = new IIOMetadataNode("Dimension");
        dim.appendChild(horiz);
        dim.appendChild(vert);

        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
        root.appendChild(dim);

        // The standard-format tree is merged, which is why the writer loop above prefers metadata
        // that supports the standard format and is not read-only.
        metadata.mergeTree("javax_imageio_1.0", root);
    }
    
    /**
     * Perform the actual image scaling.
     * @param sourceImage
     * @param pageDims
     * @param renderProps
     * @return
     */
    private BufferedImage scaleImage(BufferedImage sourceImage, PageInfo pageDims, RenderOptions renderProps)
        throws RenderingException, IOException
    {
        OperationStopwatch sw = new OperationStopwatch("Scale Image");
        try {
        int targetWidth = 0;
        int targetHeight = 0;
        int x = 0;
        int y = 0;

            // If not using scale and bounds we have to do some fixups here.
            double scaleFactor = 1.0;

            // This branch runs for FITSCALE, or for any fit mode without a bounding rectangle. The
            // second case rewrites the caller's renderProps to FITSCALE at 100 before the factor
            // is read.
            if ((renderProps.getFitMode() == RenderOptions.FitMode.FITSCALE) || (renderProps.getBoundRect() == null))
            {
                if ((renderProps.getFitMode() != RenderOptions.FitMode.FITSCALE) && (renderProps.getBoundRect() == null))
                {
                    // Fallback to using fit mode and scale factor instead of scale and bounds.
                    renderProps.setFitMode( RenderOptions.FitMode.FITSCALE );
                    renderProps.setScaleFactor( 100 );

                    logger.log(Level.FINE, "Recovered from invalid bounding rectangle. Set image format to Fit Scale, and set scale factor to 100%");
                }
        
                scaleFactor = renderProps.getScaleFactor() / 100.0d;
                // When maintaining image dimensions (and not rotating to page), adjust from the page DPI to 96 DPI.
                if((repository.getMaintainImageDimensions()) && (renderProps.getRotation() != RenderOptions.RotationStop.PAGE))
                {
                    // Example: a 2550 pixel wide page at 300 DPI with scale factor 100 gives 2550
                    // * 96 / 300 = 816 pixels.
                    targetWidth =  (int) Math.round( (sourceImage.getWidth() *  96 / pageDims.getHorizontalDpi()) * scaleFactor);
                    targetHeight =  (int) Math.round( (sourceImage.getHeight() * 96 / pageDims.getVerticalDpi()) * scaleFactor);
                }
                else 
                {
                    targetWidth =  (int)(sourceImage.getWidth() * scaleFactor);
                    targetHeight = (int)(sourceImage.getHeight() * scaleFactor);
                }
            }
            else
            {
                // Using scale and bounds
                double widthScale = renderProps.getBoundRect().getWidth()/sourceImage.getWidth();
                double heightScale = renderProps.getBoundRect().getHeight()/sourceImage.getHeight();

                // Any fit mode other than these three leaves scaleFactor at 1.0, so the sizes
                // match and sourceImage itself is returned unchanged.
                if (renderProps.getFitMode() == RenderOptions.FitMode.FITBEST)
                    scaleFactor = Math.min(widthScale, heightScale);
                else if (renderProps.getFitMode() == RenderOptions.FitMode.FITHEIGHT)
                    scaleFactor = heightScale;
                else if (renderProps.getFitMode() == RenderOptions.FitMode.FITWIDTH)
                    scaleFactor = widthScale;
    
                // A factor small enough to truncate either size to 0 makes the BufferedImage
                // constructor below throw IllegalArgumentException.
                targetWidth = (int)(sourceImage.getWidth() * scaleFactor);
                targetHeight = (int)(sourceImage.getHeight() * scaleFactor);
    
                // The percentage is truncated. Example: a bound 800 wide over a 1700 pixel image
                // gives 0.4705..., stored as 47. A result of 0 is not stored, so renderProps keeps
                // its earlier factor.
                int percentageScaleFactor = (int)( scaleFactor * 100.0);
    
                if(0 != percentageScaleFactor)
                {
                    renderProps.setScaleFactor( percentageScaleFactor , false);
                }
    
            }

        
        /* don't bother scaling if sizes are the same */
        if (targetWidth == sourceImage.getWidth() && targetHeight == sourceImage.getHeight())
            return sourceImage;
        /* 
         * create a buffered image and create a graphics context for it, making it 
         * possible to draw the scaled image on it
         */
        BufferedImage transformedImage = new BufferedImage(targetWidth, targetHeight, sourceImage.getType());
        
        // When the sizes match, the input instance is returned above instead of a copy. Src copies
        // source pixels, alpha included, rather than blending them onto the blank target.
        Graphics2D g2d = transformedImage.createGraphics();
        g2d.setComposite(AlphaComposite.Src);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        /* now draw the image, which will copy the image background buffered image */
        g2d.drawImage(sourceImage, x, y, targetWidth, targetHeight, null);
        
        g2d.dispose();
        
        return transformedImage;
        }
        finally{
            sw.stop();
        }
    }
    
    /**
     * Burn in the annotations and put them into the image.
     * @param sourceImage 
     * @param pageDims
     * @param burnInAnnots
     * @param renderProps 
     * @return
     * @throws RenderingException 
     */
    private BufferedImage burnInAnnotations(BufferedImage sourceImage, PageInfo pageDims, AnnotationSet burnInAnnots, RenderOptions renderProps)
    throws RenderingException
    {
        OperationStopwatch sw = new OperationStopwatch("Annotation Burn-in");
        /* extract the rotation value from the annotations */
        int annotRotation = 0;
        for (ImagingBaseAnnot annot : burnInAnnots.getAnnotationList()) {
            if (annot instanceof RotationAnnot) {
                // Only the first RotationAnnot in the list counts. Any later ones are ignored.
                annotRotation = ((RotationAnnot)annot).getRotationStop().value();
                break;
            }
        }
        
        /* determine the actual rotation, which may be something different than selected in the UI */
        int rotation = 0;
        // PAGE ignores the annotation rotation. It turns the page 90 degrees only when it is wider
        // than it is tall, and leaves 0 otherwise.
        switch (renderProps.getRotation()) {
        case ZERO:
            rotation = annotRotation;
            break;
        case NINETY:
            rotation = annotRotation + 90;
            break;
        case ONE_EIGHTY:
            rotation = annotRotation + 180;
            break;
        case TWO_SEVENTY:
            rotation = annotRotation + 270;
            break;
        case PAGE:
            /* 
             * If PAGE is provided the logic is: rotate the image if the page width is 
             * greater than the page height
             */
            if (pageDims.getWidth() > pageDims.getHeight())
                rotation = 90;
            break;
        }
        
        /* 
         * please only be in range of 0-360 
         */
        if (rotation >= 360)
            rotation -= 360;
        
        /* 
         * swap the surface dimensions when the image is rotated by 90 or 270 degrees
         */
        int surfaceWidth = 0;
        int surfaceHeight = 0;
        // A single subtraction of 360 keeps sums up to 719 in range. Example: annotation 270 plus
        // NINETY gives 360, which becomes 0. Here 0 and 180 keep the source size, and every other
        // value is treated as a quarter turn with width and height swapped.
        if (rotation == 0 || rotation == 180) {
            surfaceWidth = sourceImage.getWidth();
            surfaceHeight = sourceImage.getHeight();
        } else {
            surfaceWidth = sourceImage.getHeight();
            surfaceHeight = sourceImage.getWidth();
        }
        // The surface has no alpha channel, which is what the PNG metadata type in
        // convertImageToStream assumes.
        BufferedImage surface = new BufferedImage(surfaceWidth, surfaceHeight, BufferedImage.TYPE_INT_RGB);     

        /* 
         * Draw directly with an ImagingGraphics instance on the surface image,
         * without a Java Swing component.
         */
        /* the Scale Adjustment will be a function of the current DPI */
        Float densityScaleAdjustment = pageDims.getHorizontalDpi() / 96.0F;
        // Only the horizontal DPI sets the adjustment. Example: 300 DPI gives 3.125.
        ImagingGraphics graphic = new ImagingGraphics(surface, densityScaleAdjustment);
        // The back buffer is sized to the unrotated source, and the rotation is applied separately
        // below.
        if (!graphic.getHasImage()) {
            Container backBuffer = new Container();
            backBuffer.setSize(sourceImage.getWidth(), sourceImage.getHeight());
            graphic.setImage(new RenderSession(), sourceImage, backBuffer);
        }
        
        // With rotation 0, the graphics keep their default rotation and scroll offsets. The page
        // is drawn before the annotations so that they land on top of it, and drawComplete must
        // come last.
        if (rotation != 0) {
            graphic.setCurrentRotation(rotation);
            graphic.setScrollOffsetX(0);
            graphic.setScrollOffsetY(0);
        }
        
        /* convert the annotations into Java objects */
        List<Annotation> pageAnnots = AnnotationBase.generateAnnotationsFromManager(new RenderSession(), burnInAnnots);
        /* draw the image into the buffer */
        graphic.drawImage();
        
        /* Draw annotations into the buffer */
        graphic.drawAnnotaions(pageAnnots);
        /* now inform the graphics object that we're done */
        graphic.drawComplete();
        sw.stop();
        return(surface);
    }
    
    /** 
     * Call repository and set up the cache to load the page.  This method may or may not actually
     * load anything into cache.  The only guarantee is that at return the requested page will be
     * loaded into cache.
     * @param documentID ID of the document to load
     * @param pageNumber Page to load
     * @param objType Object type to load
     * @param version Object version
     */
    private CacheResults loadObject(String documentID, int pageNumber, CacheObjectType objType,
                                     long version)
    throws RenderingException, InterruptedException {
        CacheResults cacheObject = null;
        OperationStopwatch sw = new OperationStopwatch("Load Cache Object");
        if (objType == CacheObjectType.DOCUMENT_PAGE) {
            /* for a document page call locateObjectPageInCache, which loads the
             * object into the cache and returns an input stream for the object
             */
            InputStream pageStream = this.imageCache.locateObjectPageInCache(documentID, pageNumber, version);
            // The result covers the single page as both start and end, with one stream in its
            // list.
            cacheObject = new CacheResults(objType, pageNumber, pageNumber, CacheObjectStatus.IN_CACHE);
            ArrayList<InputStream> fileStreams = new ArrayList<InputStream>();
            fileStreams.add(pageStream);
            cacheObject.setObjects(fileStreams);
        } else
            cacheObject = this.imageCache.getObject(documentID, pageNumber, pageNumber, version, objType);
        sw.stop();
        return cacheObject;
    }
    
    /**
     * Take the annotations for the requested page and then extract the ones that
     * should be "burned-in" the image.
     * @param userToken
     * @param documentId
     * @param annotManager
     * @param renderProps
     * @return
     */
    public AnnotationSet getAnnotationsToBurnin(Object userToken, String documentId, AnnotationSet annotManager, 
                                                RenderOptions renderProps) throws RenderingException {
        OperationStopwatch sw = new OperationStopwatch("Get Page Annots");
        try {
            /* load the annotation security information, required for removing hidden or restricted annots */
            UsersAnnotationSecurity annotSec = this.repository.getAnnotationSecurity(userToken, documentId);
            
            /* get the page annots */
            AnnotationSet burnInSet = annotManager.getAnnotationsForPage(renderProps.getPageNumber());
            if (burnInSet.getCount() == 0)
                return(burnInSet);
            // When annotations are excluded, hidden ones are always extracted. Standard and
            // restricted ones are extracted only if the user holds that permission.
            boolean withoutAnnotations = (renderProps.getWithAnnotations() == false);
            
            /* 
             * extract hidden annotations if the user does not have hidden annot permissions or
             * if the request is to leave annots out
             */
            if (annotSec.hasHiddenPermission() == false || withoutAnnotations == true)
                burnInSet.extractHiddenAnnotations();
            
            /* when annots are left out, extract standard and restricted */
            if (withoutAnnotations) {
                if (annotSec.hasStandardPermission())
                    burnInSet.extractStandardAnnotations();        
                if (annotSec.hasRestrictedPermission())
                    burnInSet.extractRestrictedAnnotations();   
            }
                        
            /* 
             * when annots are left out and the caller has any of the annot permissions,
             * also extract the rotation annotations
             */
            if (withoutAnnotations) {
                // A user with none of the three permissions keeps rotation annotations even when
                // annotations are excluded.
                if (annotSec.hasStandardPermission() || 
                    annotSec.hasRestrictedPermission() || 
                    annotSec.hasHiddenPermission())
                {
                    burnInSet.extractRotationAnnotations();
                }
            } 
            
            return(burnInSet);
        } finally {
            sw.stop();
        }
    }
    
    private void writeDebugOutput(BufferedImage imageToDebug) {
        // Nothing is written unless debugOutput is true.
        if (!this.debugOutput)
            return;
        try {
            ImageIO.write(imageToDebug, "jpeg", new File("c:/temp/scaletest.jpeg"));
        } catch (IOException e) {
            logger.log(Level.FINE, "Error writing debug test file", e);
        }
    }
        
    /* retrieve page dimensions for <code>pageNumber</code> */
    private PageInfo loadPageDimensions(String documentID, int pageNumber, long version)  
    throws RenderingException {
        PageInfo pageDims = this.imageCache.getSinglePageInfo(documentID, pageNumber, version);
        return pageDims;
    }
}
