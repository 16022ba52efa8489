/*
 * Runs the viewer cache inside an embedded EJB container, against a TestStore of five documents.
 * It checks each operation of the ViewerCache and ImageManipulationBean beans: queuing and status,
 * page and annotation retrieval, page counts and page info, and rendering with annotations,
 * rotation and scaling. The container and both beans are static state, set up once before all
 * tests, so the cache keeps whatever earlier tests filled it with. Tests that need the TIFF cached
 * call queue first. A version of -1 stands for the latest version throughout.
 */
package oracle.imaging.viewer.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import javax.ejb.embeddable.EJBContainer;
import javax.imageio.ImageIO;
import javax.naming.InitialContext;

import oracle.imaging.RenderingException;
import oracle.imaging.rendering.options.RenderOptions;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectID;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectType;
import oracle.imaging.viewer.cache.cachedobject.PageInfo;
import oracle.imaging.viewer.cache.manager.CachePriority;
import oracle.imaging.viewer.cache.manager.CacheResults;
import oracle.imaging.viewer.cache.manager.ImageManipulationBean;
import oracle.imaging.viewer.cache.manager.ViewerCache;
import oracle.imaging.viewer.cache.repository.RepositoryFactory;
import oracle.imaging.viewer.cache.storage.disk.DiskAdaptorTest;
import oracle.imaging.viewer.cache.storage.disk.StatusFile;
import oracle.imaging.viewer.cache.storage.disk.utils.ObjectDiskUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the viewer cache, through its beans in the container.
 */
public class ViewerCacheJobsTest {
    // a two-page TIFF at version 3, with a standard (red) and a hidden (green) annotation on page 1
    private static final String TIFF = "2.IPM_000100";
    /**
     * A one-page PNG of 60 x 40 at version 1, with no annotations.
     */
    private static final String PNG = "2.IPM_000200";
    /**
     * RGB values compared against what getRGB returns for pixels of rendered pages.
     */
    private static final int RED = Color.RED.getRGB();
    private static final int GREEN = Color.GREEN.getRGB();
    private static final int WHITE = Color.WHITE.getRGB();

    /**
     * Started once for the whole class and closed after all tests; both beans are looked up
     * through it by their JNDI names.
     */
    private static EJBContainer container;
    private static ViewerCache cache;
    private static ImageManipulationBean images;

    @BeforeClass
    public static void start() throws Exception {
        TestStore store = new TestStore();
        // The TIFF is written with a dpi of 0, so its pages carry no resolution, and the page info
        // test expects 96 DPI for them.
        store.addDocument(TIFF, 3, TestStore.tiff(0, TestStore.page(200, 100), TestStore.page(100, 50)), "<annotations>"
            + "<annotation page=\"1\" security=\"standard\" x=\"10\" y=\"10\" width=\"20\" height=\"20\" color=\"#FF0000\"/>"
            + "<annotation page=\"1\" security=\"hidden\" x=\"100\" y=\"50\" width=\"20\" height=\"20\" color=\"#00FF00\"/>"
            + "</annotations>");
        store.addDocument(PNG, 1, TestStore.png(TestStore.page(60, 40)), null);
        // Document 201 is only read through getSinglePageInfo and 202 only by the lock test.
        // Document 300 holds text that no image reader accepts, so caching it ends in ERROR.
        store.addDocument("2.IPM_000201", 1, TestStore.png(TestStore.page(30, 70)), null);
        store.addDocument("2.IPM_000202", 1, TestStore.png(TestStore.page(30, 30)), null);
        store.addDocument("2.IPM_000300", 1, "not an image".getBytes(StandardCharsets.UTF_8), null);

        // By this point the TestStore has written the settings and set the system property that
        // names them, and only then does the container start.
        container = ViewerCacheLauncher.startContainer();
        InitialContext ic = new InitialContext();
        cache = (ViewerCache)ic.lookup(ViewerCache.WLS_JNDI_NAME);
        images = (ImageManipulationBean)ic.lookup(ImageManipulationBean.WLS_JNDI_NAME);
    }

    @AfterClass
    public static void stop() {
        container.close();
    }

    private static CacheObjectStatus queue(String documentId) throws Exception {
        // Queues the latest version, then polls every 50 ms while the job is queued or running,
        // for at most 30 seconds. It returns the last status seen, which can still be PROCESSING
        // after a timeout, so callers assert the result. For example, a job that ends after 120 ms
        // is seen done at about the third poll.
        cache.addDocumentToCache(documentId, -1, CachePriority.CACHE_PRIORITY_NORMAL, null);
        long end = System.currentTimeMillis() + 30000;
        CacheObjectStatus status = cache.getDocumentStatus(documentId, -1);
        while ((status == CacheObjectStatus.QUEUED_FOR_PROCESSING || status == CacheObjectStatus.PROCESSING)
               && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            status = cache.getDocumentStatus(documentId, -1);
        }
        return status;
    }

    private static void assertFails(String code, Callable<?> call) throws Exception {
        try {
            call.call();
            // fail throws an AssertionError, not a RenderingException, so the catch below cannot
            // swallow a missing failure.
            fail("expected " + code);
        } catch (RenderingException e) {
            assertEquals(code, e.getExceptionCode());
        }
    }

    private static BufferedImage read(InputStream in) throws IOException {
        // Closes the stream the cache handed out, even when decoding throws.
        try (InputStream stream = in) {
            return ImageIO.read(stream);
        }
    }

    private static BufferedImage render(String user, RenderOptions options) throws Exception {
        // Renders the latest version of the TIFF; the sizes and pixels asserted below match its
        // first page of 200 x 100 and the two annotations on that page.
        return read(images.renderImage(user, TIFF, -1, options));
    }

    @Test
    public void queuedDocumentIsFilledIntoTheCacheAtItsLatestVersion() throws Exception {
        assertFails("TCM-92708", () -> { cache.addDocumentToCache(" ", 1, CachePriority.CACHE_PRIORITY_HIGH, null); return null; });
        assertFails("TCM-92740", () -> { cache.addDocumentToCache(TIFF, 3, null, null); return null; });

        assertEquals(CacheObjectStatus.IN_CACHE, queue(TIFF));
        // Queuing with -1 left version 3 cached, so -1 resolved to the latest version.
        assertEquals(CacheObjectStatus.IN_CACHE, cache.getDocumentStatus(TIFF, 3));
        // The text document cannot be decoded, so its job ends in ERROR rather than staying
        // queued.
        assertEquals(CacheObjectStatus.ERROR, queue("2.IPM_000300"));
    }

    @Test
    public void documentWhoseStatusFileAnotherProcessHoldsIsLeftToIt() throws Exception {
        CacheObjectID id = new CacheObjectID("2.IPM_000202", CacheObjectType.DOCUMENT_PAGE, 1, 1);
        // Opens and closes the status file of page 1 before another process locks that same file.
        new StatusFile(id, true).close();
        // The lock is taken by a separate process, not by this JVM, so the cache finds the status
        // file held elsewhere.
        Process holder = DiskAdaptorTest.holdLock(new File(ObjectDiskUtils.getFileForObjectDir(id,
            RepositoryFactory.loadRepository().getCachePath()), StatusFile.STATUS_FILE_NAME));
        try {
            cache.addDocumentToCache("2.IPM_000202", 1, CachePriority.CACHE_PRIORITY_NORMAL, null);
            // While the lock is held, the document is left alone and stays NOT_CACHED.
            assertEquals(CacheObjectStatus.NOT_CACHED, cache.getDocumentStatus("2.IPM_000202", 1));
        } finally {
            // waitFor makes sure the holder has exited and released its lock before the document
            // is queued again, and that second queue fills it.
            holder.destroy();
            holder.waitFor();
        }
        assertEquals(CacheObjectStatus.IN_CACHE, queue("2.IPM_000202"));
    }

    @Test
    public void getObjectReturnsThePageRangeAndTheAnnotations() throws Exception {
        // Pages 1 to 2 come back as one stream per page, in page order: the first page 200 wide,
        // the second 50 high.
        CacheResults pages = cache.getObject(TIFF, 1, 2, -1, CacheObjectType.DOCUMENT_PAGE);
        assertEquals(CacheObjectStatus.IN_CACHE, pages.getCacheStatus());
        assertEquals(2, pages.getObjects().size());
        assertEquals(200, read(pages.getObjects().get(0)).getWidth());
        assertEquals(50, read(pages.getObjects().get(1)).getHeight());

        // The annotation object is the stored XML itself, with hidden entries included; no user is
        // passed to this call.
        CacheResults annotations = cache.getObject(TIFF, 1, 1, -1, CacheObjectType.ANNOTATION);
        try (InputStream in = annotations.getObjects().get(0)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("security=\"hidden\""));
        }
    }

    @Test
    public void locateObjectPageInCacheStreamsOnePage() throws Exception {
        assertEquals(100, read(cache.locateObjectPageInCache(TIFF, 2, -1)).getWidth());
        // Page numbers start at 1, so page 0 fails with TCM-92718.
        assertFails("TCM-92718", () -> cache.locateObjectPageInCache(TIFF, 0, -1));
    }

    @Test
    public void statusesOfPagesAndDocument() throws Exception {
        // Queues first so the result does not depend on another test having filled the cache.
        queue(TIFF);
        assertEquals(CacheObjectStatus.IN_CACHE, cache.getObjectStatuses(TIFF, 1, 2, -1, CacheObjectType.DOCUMENT_PAGE));
        // Asking for a third page of a two-page document gives ERROR for the whole range.
        assertEquals(CacheObjectStatus.ERROR, cache.getObjectStatuses(TIFF, 1, 3, -1, CacheObjectType.DOCUMENT_PAGE));
        assertEquals(CacheObjectStatus.IN_CACHE, cache.getDocumentStatus(TIFF, -1));
        // A document that was never queued reports NOT_CACHED rather than failing.
        assertEquals(CacheObjectStatus.NOT_CACHED, cache.getDocumentStatus("2.IPM_000999", 1));
    }

    @Test
    public void pageCount() throws Exception {
        queue(TIFF);
        assertEquals(2, cache.getDocumentPageCount(TIFF, -1));
    }

    @Test
    public void pageInfoOfAllPagesAndOfOnePageCachedOrNot() throws Exception {
        queue(TIFF);
        List<PageInfo> info = cache.getDocumentPageInfo(TIFF, -1);
        assertEquals(2, info.size());
        assertEquals(100, info.get(0).getHeight());
        assertEquals(96, info.get(1).getHorizontalDpi());
        assertEquals(100, cache.getSinglePageInfo(TIFF, 2, -1).getWidth());

        // not cached yet: the page is cached, then read
        PageInfo single = cache.getSinglePageInfo("2.IPM_000201", 1, -1);
        // The PNG was drawn at 30 x 70, so its height is 70, and with no resolution stored it
        // reports 96 DPI.
        assertEquals(70, single.getHeight());
        assertEquals(96, single.getVerticalDpi());
    }

    @Test
    public void hiddenAnnotationIsBurnedInOnlyForAUserWithTheHiddenPermission() throws Exception {
        // viewer may see only standard annotations. The red square at 10,10 of size 20 x 20 covers
        // pixel 20,20. The hidden green square at 100,50 covers pixel 110,60 and is left out.
        BufferedImage viewer = render("viewer", new RenderOptions());
        assertEquals(RED, viewer.getRGB(20, 20));
        assertEquals(WHITE, viewer.getRGB(110, 60));
        // admin holds the hidden level, so the green square is burned into the page.
        assertEquals(GREEN, render("admin", new RenderOptions()).getRGB(110, 60));
    }

    @Test
    public void withoutAnnotationsLeavesOutWhatTheUserMayRemove() throws Exception {
        RenderOptions options = new RenderOptions();
        options.setWithAnnotations(false);
        // viewer's standard level lets the red annotation be left out when annotations are off.
        assertEquals(WHITE, render("viewer", options).getRGB(20, 20));
        // nobody has no annotation.security line in the settings, so the red annotation stays
        // burned in even with annotations off.
        assertEquals(RED, render("nobody", options).getRGB(20, 20));
    }

    @Test
    public void rotationNinetySwapsWidthAndHeight() throws Exception {
        RenderOptions options = new RenderOptions();
        options.setRotation(RenderOptions.RotationStop.NINETY);
        BufferedImage page = render("viewer", options);
        // A 200 x 100 page turned a quarter turn becomes 100 x 200.
        assertEquals(100, page.getWidth());
        assertEquals(200, page.getHeight());
    }

    @Test
    public void scaleFiftyHalvesThePage() throws Exception {
        RenderOptions options = new RenderOptions();
        options.setFitMode(RenderOptions.FitMode.FITWIDTH);
        // 50 percent of 200 x 100 gives 100 x 50.
        options.setScaleFactor(50);
        BufferedImage page = render("viewer", options);
        assertEquals(100, page.getWidth());
        assertEquals(50, page.getHeight());
    }

    @Test
    public void fitBestFitsThePageIntoTheBoundRectangle() throws Exception {
        RenderOptions options = new RenderOptions();
        options.setFitMode(RenderOptions.FitMode.FITBEST);
        // The width allows 50/200, a quarter, and the height allows 100/100. The smaller factor, a
        // quarter, keeps the page inside the rectangle: 50 x 25.
        options.setBoundRect(new Rectangle(0, 0, 50, 100));
        BufferedImage page = render("viewer", options);
        assertEquals(50, page.getWidth());
        assertEquals(25, page.getHeight());
    }

    @Test
    public void untouchedPageComesBackAsCached() throws Exception {
        byte[] rendered;
        // With default options and no annotations on the PNG, the rendered bytes are expected to
        // equal the cached page byte for byte.
        try (InputStream in = images.renderImage("viewer", PNG, -1, new RenderOptions())) {
            rendered = in.readAllBytes();
        }
        try (InputStream in = cache.locateObjectPageInCache(PNG, 1, -1)) {
            assertArrayEquals(in.readAllBytes(), rendered);
        }
    }
}
