package oracle.imaging.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;

import oracle.imaging.resources.CacheStringKeys;
import oracle.imaging.viewer.cache.common.CacheUtils;

/**
 * The imaging server's settings, read from the settings file: ipm-config.properties on the
 * class path, or the file that the system property ipm.config names.
 */
public class IpmSystemConfig {
    public static final String CONFIG_FILE_PROPERTY = "ipm.config";
    private static final String DEFAULT_CONFIG_RESOURCE = "/ipm-config.properties";

    private Properties settings = new Properties();

    public IpmSystemConfig() {
        String configFile = System.getProperty(CONFIG_FILE_PROPERTY);
        try (InputStream in = (configFile != null) ? new FileInputStream(configFile)
                : IpmSystemConfig.class.getResourceAsStream(DEFAULT_CONFIG_RESOURCE)) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            CacheUtils.logBundleMessage(Level.WARNING, IpmSystemConfig.class, "IpmSystemConfig",
                                        CacheStringKeys.CONFIG_FILE_NOT_FOUND, e);
        }
    }

    /**
     * @return how long a caller waits for an object to arrive in the cache, in milliseconds
     */
    public long getViewerCacheTimeout() {
        return Long.parseLong(getProperty("viewer.cache.timeout", "60000"));
    }

    public String getProperty(String name, String defaultValue) {
        return settings.getProperty(name, defaultValue).trim();
    }
}
