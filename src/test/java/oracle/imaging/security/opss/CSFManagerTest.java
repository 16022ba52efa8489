/*
 * Checks that CSFManager finds a credential in the file named by the credential.store setting,
 * whose entries pair a map and a key as map/key. A password comes back only when both the key and
 * the map match; otherwise the result is null.
 */
package oracle.imaging.security.opss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import oracle.imaging.viewer.cache.TestStore;

import org.junit.Test;

public class CSFManagerTest {

    @Test
    public void returnsTheStoredPasswordAndNullForAMissingKey() throws Exception {
        TestStore store = new TestStore();
        File credentials = new File(store.root, "credentials.properties");
        Files.write(credentials.toPath(), "oracle.imaging/viewer.cache=s3cret\n".getBytes());
        store.writeSettings("credential.store=" + credentials);

        assertArrayEquals("s3cret".toCharArray(), CSFManager.getCSFCredential("viewer.cache", "oracle.imaging").getPassword());
        assertNull(CSFManager.getCSFCredential("other.key", "oracle.imaging"));
        assertNull(CSFManager.getCSFCredential("viewer.cache", "other.map"));
    }
}
