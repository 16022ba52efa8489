/*
 * STAND-IN for the OPSS credential store, which is not to be had here.  A small file-backed
 * store: a properties file whose entries are "map/key=password".
 */
package oracle.security.jps.service.credstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CredentialStore {
    private Properties entries = new Properties();

    public CredentialStore(File storeFile) throws IOException {
        try (InputStream in = new FileInputStream(storeFile)) {
            entries.load(in);
        }
    }

    /**
     * @return the password credential stored under the map and key, or null when there is none
     */
    public PasswordCredential getCredential(String map, String key) {
        String password = entries.getProperty(map + "/" + key);
        return (password == null) ? null : new PasswordCredential(password.toCharArray());
    }
}
