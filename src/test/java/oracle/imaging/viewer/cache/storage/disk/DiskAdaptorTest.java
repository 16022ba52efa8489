/*
 * Tests for the disk cache layer cover CacheObjectID version lookup, the StatusFile record and its
 * file lock, DiskAdaptor's state checks and encrypted storage, and timer-driven expiry. Each test
 * builds a TestStore first, even where the variable goes unused, because building it sets up the
 * cache that the ids, StatusFile and DiskAdaptor created later work in. Entries are seeded through
 * StatusFile via setStatus, or by writing files straight into the paths that ObjectDiskUtils
 * computes. Locking is tested across processes: holdLock starts a second JVM running LockHolder
 * and waits for its signal before the test touches the file.
 */
package oracle.imaging.viewer.cache.storage.disk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import oracle.imaging.RenderingException;
import oracle.imaging.viewer.cache.CacheManagerTimerBean;
import oracle.imaging.viewer.cache.TestStore;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectID;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectType;
import oracle.imaging.viewer.cache.storage.disk.utils.ObjectDiskUtils;

import org.junit.Test;

public class DiskAdaptorTest {

    @Test
    public void negativeVersionIsTheLatestStoredAndAnUnknownDocumentFails() throws Exception {
        TestStore store = new TestStore();
        store.addDocument("2.IPM_000010", 1, TestStore.png(TestStore.page(20, 20)), null);
        store.addDocument("2.IPM_000010", 3, TestStore.png(TestStore.page(20, 20)), null);

        // Version -1 means the latest stored version; with versions 1 and 3 stored, it resolves to
        // 3 when the id is built.
        assertEquals(3, new CacheObjectID("2.IPM_000010", CacheObjectType.DOCUMENT_PAGE, 1, -1).getVersion());
        try {
            // The lookup happens in the constructor, so an unknown document fails right here,
            // before any cache access.
            new CacheObjectID("2.IPM_000011", CacheObjectType.DOCUMENT_PAGE, 1, -1);
            fail("an unknown document has no latest version");
        } catch (RenderingException e) {
            assertEquals("TCM-92710", e.getExceptionCode());
        }
    }

    @Test
    public void statusFileWritesAndReadsBackStatusAndPageCount() throws Exception {
        new TestStore();
        CacheObjectID id = new CacheObjectID("2.IPM_000012", CacheObjectType.DOCUMENT_PAGE, 1, 1);
        // The true flag opens the file to write; setPageCount stores the count and the status
        // together, and close persists them.
        StatusFile written = new StatusFile(id, true);
        written.setPageCount(4, CacheObjectStatus.IN_CACHE);
        written.close();

        StatusFile read = new StatusFile(id, false);
        // Getters are read after close, so the values loaded when the file was opened stay
        // available once the file is released.
        read.close();
        assertEquals(CacheObjectStatus.IN_CACHE, read.getCurrentStatus());
        assertEquals(4, read.getPageCount());
    }

    @Test
    public void statusFileLockedByAnotherProcessIsNotAttainedNorWritten() throws Exception {
        TestStore store = new TestStore();
        CacheObjectID id = new CacheObjectID("2.IPM_000017", CacheObjectType.DOCUMENT_PAGE, 1, 1);
        // The status file is created first so that its path exists before the raw contents below
        // overwrite it.
        new StatusFile(id, true).close();
        File file = new File(ObjectDiskUtils.getFileForObjectDir(id, store.cache.getPath()), StatusFile.STATUS_FILE_NAME);
        // an entry cached and last used more than a day ago
        long dayAgo = System.currentTimeMillis() - 25L * 3600 * 1000;
        // The record is written by hand in the field order StatusFile reads back. Both timestamps
        // are dayAgo, so the entry looks idle for 25 hours whichever field holds the last update
        // time.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeUTF("VERSION:2");
            out.writeLong(dayAgo);
            out.writeUTF(id.getDocumentID());
            out.writeUTF(CacheObjectStatus.IN_CACHE.toString());
            out.writeInt(1);
            out.writeLong(dayAgo);
        }
        // The lock comes from another process because, within one JVM, a second FileChannel lock
        // on the same file throws OverlappingFileLockException instead of simply failing to lock.
        Process holder = holdLock(file);
        try {
            StatusFile locked = new StatusFile(id, true);
            // A writer that cannot get the lock is still built without blocking or throwing; it
            // only reports that it did not attain the lock.
            assertFalse(locked.isLockAttained());
            locked.close();

            // Updating the time while another process holds the lock must leave the file
            // untouched, so reading it back still gives dayAgo.
            StatusFile.setLastUpdateTime(id);
            StatusFile read = new StatusFile(id, false);
            read.close();
            assertEquals(dayAgo, read.getLastUpdateTime().getTime());
        } finally {
            // Ended in finally so that the holder, which otherwise sleeps for a minute while
            // holding the lock, does not outlive a failing test.
            holder.destroy();
        }
    }

    /** Starts a process that holds the lock on the file, and returns once it holds it. */
    public static Process holdLock(File file) throws Exception {
        // Runs the same java executable with this test's class path, so the child can load
        // LockHolder; Optional.get throws if the command of the current process is unknown.
        Process holder = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp",
            System.getProperty("java.class.path"), LockHolder.class.getName(), file.getPath()).start();
        // Blocks until the child prints its first byte; 'L' means the lock is held, while -1 from
        // a child that exited fails the assertion.
        assertEquals('L', holder.getInputStream().read());
        return holder;
    }

    /** Holds the lock on the file it is given until it is ended; writes L once it holds it. */
    public static class LockHolder {
        public static void main(String[] args) throws Exception {
            // The channel is opened for WRITE because an exclusive lock needs a writable channel.
            try (FileChannel channel = FileChannel.open(Paths.get(args[0]), StandardOpenOption.WRITE)) {
                channel.lock();
                System.out.println("L");
                // Sleeping keeps the lock held until the parent destroys the process; on a normal
                // exit, try-with-resources closes the channel and releases it.
                Thread.sleep(60000);
            }
        }
    }

    @Test
    public void objectStateFollowsStatusFileAndPageFile() throws Exception {
        TestStore store = new TestStore();
        CacheObjectID id = new CacheObjectID("2.IPM_000013", CacheObjectType.DOCUMENT_PAGE, 1, 1);
        DiskAdaptor adaptor = new DiskAdaptor();
        // With no status file and no page file, the entry reads as not cached.
        assertEquals(CacheObjectStatus.NOT_CACHED, adaptor.getObjectState(id));

        File page = new File(ObjectDiskUtils.getPathForObjectFile(id, store.cache.getPath()));
        setStatus(id, CacheObjectStatus.IN_CACHE);
        Files.write(page.toPath(), TestStore.png(TestStore.page(20, 20)));
        assertEquals(CacheObjectStatus.IN_CACHE, adaptor.getObjectState(id));

        // The status file still says IN_CACHE, but the missing page file makes the state ERROR, so
        // the state is checked against both files.
        page.delete();
        assertEquals(CacheObjectStatus.ERROR, adaptor.getObjectState(id));
    }

    @Test
    public void encryptedCacheNeedsACredentialAndReadsPagesBackDecrypted() throws Exception {
        TestStore store = new TestStore("cache.encryption=true");
        CacheObjectID id = new CacheObjectID("2.IPM_000014", CacheObjectType.DOCUMENT_PAGE, 1, 1);
        DiskAdaptor adaptor = new DiskAdaptor();
        // The temp directory path is created explicitly before files are written into it.
        String dir = adaptor.getTransformTempDirectory(id);
        new File(dir).mkdirs();
        byte[] png = TestStore.png(TestStore.page(30, 20));
        File page = new File(ObjectDiskUtils.getPathForObjectFile(id, store.cache.getPath()));
        Files.write(page.toPath(), png);
        CacheObjectID annotations = new CacheObjectID("2.IPM_000014", CacheObjectType.ANNOTATION, 1, 1);
        // A plaintext annotation file sits beside the page to check that it is still served once
        // the page is encrypted.
        Files.write(new File(ObjectDiskUtils.getPathForObjectFile(annotations, store.cache.getPath())).toPath(), "<annotations/>".getBytes());
        try {
            // With encryption on and no credential store configured, there is no key, so saving
            // fails with this code.
            adaptor.saveTempFilesToCacheStorage(dir, id);
            fail("no credential, no encryption key");
        } catch (RenderingException e) {
            assertEquals("TCM-92732", e.getExceptionCode());
        }

        File credentials = new File(store.root, "credentials.properties");
        // CredentialStore looks up map + "/" + key, so this line supplies map oracle.imaging and
        // key viewer.cache.
        Files.write(credentials.toPath(), "oracle.imaging/viewer.cache=secret\n".getBytes());
        store.writeSettings("cache.encryption=true", "credential.store=" + credentials);
        // A new adaptor is built after the settings are rewritten and gets a temp directory the
        // same way as before saving.
        adaptor = new DiskAdaptor();
        adaptor.getTransformTempDirectory(id);
        adaptor.saveTempFilesToCacheStorage(dir, id);

        // After saving, the plain page file is gone and an encrypted .cry file named after the
        // document and page is in the temp directory.
        assertFalse(page.exists());
        File crypto = new File(dir, "2.IPM_000014.p0.cry");
        assertTrue(crypto.exists());
        // ISO-8859-1 maps each byte to one char, so the search checks the raw bytes for the PNG
        // signature text.
        assertFalse(new String(Files.readAllBytes(crypto.toPath()), "ISO-8859-1").contains("PNG"));
        setStatus(id, CacheObjectStatus.IN_CACHE);
        assertEquals(CacheObjectStatus.IN_CACHE, adaptor.getObjectState(id));
        // The annotation id of the same document and version sees the status that was set through
        // the page id.
        assertEquals(CacheObjectStatus.IN_CACHE, adaptor.getObjectState(annotations));
        // loadObject decrypts on read, so the stream gives back the exact original PNG bytes.
        try (InputStream in = adaptor.loadObject(id)) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }

    @Test
    public void timerCleanupDeletesOnlyEntriesIdlePastTheCacheDays() throws Exception {
        TestStore store = new TestStore("cache.days=2");
        CacheObjectID expired = new CacheObjectID("2.IPM_000015", CacheObjectType.DOCUMENT_PAGE, 1, 1);
        CacheObjectID fresh = new CacheObjectID("2.IPM_000016", CacheObjectType.DOCUMENT_PAGE, 1, 1);
        setStatus(expired, CacheObjectStatus.IN_CACHE);
        setStatus(fresh, CacheObjectStatus.IN_CACHE);
        File expiredDir = ObjectDiskUtils.getFileForObjectDir(expired, store.cache.getPath());
        // Backdating the status file's modification time by three days puts this entry past the
        // two-day limit, while the fresh entry keeps the current time.
        new File(expiredDir, StatusFile.STATUS_FILE_NAME).setLastModified(System.currentTimeMillis() - 3L * 24 * 3600 * 1000);

        new CacheManagerTimerBean().runCleanup();

        // The whole directory of the expired entry is removed, not just its status file.
        assertFalse(expiredDir.exists());
        assertTrue(new File(ObjectDiskUtils.getFileForObjectDir(fresh, store.cache.getPath()), StatusFile.STATUS_FILE_NAME).exists());

        CacheObjectID removed = new CacheObjectID("2.IPM_000018", CacheObjectType.DOCUMENT_PAGE, 1, 1);
        setStatus(removed, CacheObjectStatus.IN_CACHE);
        File removedDir = ObjectDiskUtils.getFileForObjectDir(removed, store.cache.getPath());
        new File(removedDir, StatusFile.STATUS_FILE_NAME).delete();
        removedDir.delete();
        // With the object directory already deleted, cleanup removes its now empty parent; for
        // example, under a layout like 002/IPM/000/018/ver1 it removes 018 but keeps 000, which
        // still holds entry 016.
        ObjectDiskUtils.cleanupEmptyObjectDir(removed, store.cache.getPath());
        assertFalse(removedDir.getParentFile().exists());
        assertTrue(removedDir.getParentFile().getParentFile().exists());
    }

    /**
     * Opens for writing, sets the status, and closes to persist it and release the lock.
     */
    private static void setStatus(CacheObjectID id, CacheObjectStatus status) throws RenderingException {
        StatusFile file = new StatusFile(id, true);
        file.setCurrentStatus(status);
        file.close();
    }
}
