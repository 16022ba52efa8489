/*
 * Checks that closing a CacheResults closes each stream it still holds, but not one that was
 * detached from it first.
 */
package oracle.imaging.viewer.cache.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import oracle.imaging.viewer.cache.cachedobject.CacheObjectType;

import org.junit.Test;

public class CacheResultsTest {

    /**
     * Counts close calls instead of closing, so the test can see how often each stream was closed.
     */
    private static class CountingStream extends ByteArrayInputStream {
        int closed;

        CountingStream() {
            super(new byte[1]);
        }

        @Override
        public void close() throws IOException {
            closed++;
        }
    }

    @Test
    public void closeClosesEveryStreamButADetachedOne() {
        CountingStream first = new CountingStream();
        CountingStream second = new CountingStream();
        CountingStream third = new CountingStream();
        CacheResults results = new CacheResults(CacheObjectType.DOCUMENT_PAGE, 1, 3);
        results.setObjects(Arrays.<InputStream>asList(first, second, third));

        // Detaching index 1 hands back the same instance and takes it out of the streams that
        // close will close.
        assertSame(second, results.detatchObject(1));
        results.close();

        // Each stream still held is closed exactly once, and the detached one not at all.
        assertEquals(1, first.closed);
        assertEquals(0, second.closed);
        assertEquals(1, third.closed);
    }
}
