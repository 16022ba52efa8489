/*
 * Tests that IpmCacheProcessor.cacheDocument takes a document from TestStore into the disk cache,
 * producing one PNG per page, an annotation file, page info, and a final status in the StatusFile.
 * Each test seeds a store, runs cacheDocument, and then reads the results back through StatusFile,
 * DiskAdaptor and PngUtils at paths under store.cache that are derived from the document id and
 * version. One test runs the processor on a second thread to check that it waits for the
 * requester's status before proceeding.
 */
package oracle.imaging.viewer.repository.ipm;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import oracle.imaging.rendering.utils.PngUtils;
import oracle.imaging.viewer.cache.TestStore;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectID;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectType;
import oracle.imaging.viewer.cache.cachedobject.PageInfo;
import oracle.imaging.viewer.cache.storage.disk.DiskAdaptor;
import oracle.imaging.viewer.cache.storage.disk.StatusFile;

import org.junit.Test;

public class IpmCacheProcessorTest {
    /**
     * Copied through unchanged: the test compares the cached .ann file with this exact string.
     */
    private static final String ANNOTATIONS = "<annotations><rotation page=\"1\" stop=\"90\"/></annotations>";

    @Test
    public void multiPageTiffEndsInCacheWithPagesInfoAndAnnotations() throws Exception {
        TestStore store = new TestStore();
        // A two-page TIFF at 300 dpi whose pages differ in size, 120x80 and 60x90, so each page's
        // own dimensions can be checked.
        store.addDocument("2.IPM_000001", 1, TestStore.tiff(300, TestStore.page(120, 80), TestStore.page(60, 90)), ANNOTATIONS);

        // Passing an ANNOTATION id still caches every page, so caching works on the whole
        // document.
        new IpmCacheProcessor().cacheDocument(new CacheObjectID("2.IPM_000001", CacheObjectType.ANNOTATION, 1, 1));

        StatusFile status = status("2.IPM_000001");
        assertEquals(CacheObjectStatus.IN_CACHE, status.getCurrentStatus());
        assertEquals(2, status.getPageCount());
        // Id 2.IPM_000001 at version 1 maps to 002/IPM/000/001/ver1.
        File dir = new File(store.cache, "002/IPM/000/001/ver1");
        assertPng(new File(dir, "2.IPM_000001.p0.png"), 1, 120, 80, 300);
        // The first page is named p0 and the second p00001; the PNG keeps the TIFF's 300 dpi on
        // both axes.
        assertPng(new File(dir, "2.IPM_000001.p00001.png"), 2, 60, 90, 300);
        List<PageInfo> info = new DiskAdaptor().getDocumentPageInfo("2.IPM_000001", 1);
        assertEquals(2, info.size());
        // Index 1 is the second page, which is 60 wide.
        assertEquals(60, info.get(1).getWidth());
        assertEquals(300, info.get(1).getVerticalDpi());
        assertEquals(ANNOTATIONS, new String(Files.readAllBytes(new File(dir, "2.IPM_000001.ann").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void pageWithoutResolutionGetsThePreferredDpi() throws Exception {
        TestStore store = new TestStore("preferred.dpi=150");
        store.addDocument("2.IPM_000002", 1, TestStore.png(TestStore.page(40, 30)), null);

        new IpmCacheProcessor().cacheDocument(new CacheObjectID("2.IPM_000002", CacheObjectType.DOCUMENT_PAGE, 1, 1));

        // The PNG carries no resolution, so both axes get the 150 set by preferred.dpi.
        assertPng(new File(store.cache, "002/IPM/000/002/ver1/2.IPM_000002.p0.png"), 1, 40, 30, 150);
        // A null annotation argument still produces an .ann file holding an empty annotations
        // element.
        assertEquals("<annotations/>", new String(Files.readAllBytes(
            new File(store.cache, "002/IPM/000/002/ver1/2.IPM_000002.ann").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void documentThatIsNotAnImageEndsInError() throws Exception {
        new TestStore().addDocument("2.IPM_000003", 1, "not an image".getBytes(StandardCharsets.UTF_8), null);

        // Unreadable content makes cacheDocument record ERROR rather than throw out of the test.
        new IpmCacheProcessor().cacheDocument(new CacheObjectID("2.IPM_000003", CacheObjectType.DOCUMENT_PAGE, 1, 1));

        assertEquals(CacheObjectStatus.ERROR, status("2.IPM_000003").getCurrentStatus());
    }

    @Test
    public void waitsUntilTheRequesterHasQueuedTheDocument() throws Exception {
        new TestStore().addDocument("2.IPM_000004", 1, TestStore.png(TestStore.page(10, 10)), null);
        CacheObjectID id = new CacheObjectID("2.IPM_000004", CacheObjectType.DOCUMENT_PAGE, 1, 1);
        // The requester takes the status file first, so the processor thread has to wait for it.
        StatusFile requester = new StatusFile(id, true);
        Thread processor = new Thread(() -> new IpmCacheProcessor().cacheDocument(id));
        processor.start();
        // The pause lets the processor reach its wait before the requester marks the document
        // queued and releases the file.
        Thread.sleep(300);
        requester.setCurrentStatus(CacheObjectStatus.QUEUED_FOR_PROCESSING);
        requester.close();
        // Join is bounded at ten seconds; if the processor is still stuck, the status assertion
        // fails instead of the test hanging.
        processor.join(10000);

        assertEquals(CacheObjectStatus.IN_CACHE, status("2.IPM_000004").getCurrentStatus());
    }

    private static StatusFile status(String documentId) throws Exception {
        // The status is always read through a DOCUMENT_PAGE id at version 1, whatever type the
        // document was cached with.
        StatusFile status = new StatusFile(new CacheObjectID(documentId, CacheObjectType.DOCUMENT_PAGE, 1, 1), false);
        status.close();
        return status;
    }

    private static void assertPng(File png, int page, int width, int height, int dpi) throws IOException {
        try (InputStream in = new FileInputStream(png)) {
            // The page number is 1-based, matching the 1 and 2 passed for the first and second
            // pages.
            PageInfo info = PngUtils.getPageInfoOfStream(in, page);
            assertEquals(width, info.getWidth());
            assertEquals(height, info.getHeight());
            assertEquals(dpi, info.getHorizontalDpi());
            assertEquals(dpi, info.getVerticalDpi());
        }
    }
}
