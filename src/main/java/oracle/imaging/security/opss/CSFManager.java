package oracle.imaging.security.opss;

import java.io.File;
import java.io.IOException;

import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.config.IpmSystemConfig;
import oracle.security.jps.service.credstore.CredentialStore;
import oracle.security.jps.service.credstore.PasswordCredential;

/**
 * Access to the credential store (CSF) that the setting credential.store names.
 */
public class CSFManager {

    /**
     * @return the password credential stored under the key in the map, or null when the
     * store has none or cannot be read
     */
    public static PasswordCredential getCSFCredential(String key, String map) {
        String storeFile = new IpmSystemConfig().getProperty("credential.store", "");
        if (storeFile.isEmpty()) {
            return null;
        }
        try {
            return new CredentialStore(new File(storeFile)).getCredential(map, key);
        } catch (IOException e) {
            ExceptionHandler.logAndIgnoreException(e);
            return null;
        }
    }
}
