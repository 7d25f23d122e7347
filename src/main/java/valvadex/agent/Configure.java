/*
 * Loads one Properties file when the class initializes and answers every lookup through a single
 * shared instance, so all settings classes read the same values. Each lookup tries the system
 * property, then the file, then the caller's default, and trims the result before getBoolean or
 * getInt parse it.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The agent's settings: the properties file named by -Dvalvadex.config, else valvadex.conf in the
 * working directory when present. A system property of the same name wins over the file.
 */
public class Configure {
    /**
     * Created eagerly during class initialization, so the file is read once and later edits to it
     * are not seen.
     */
    private static final Configure instance = new Configure();
    private final Properties file = new Properties();

    private Configure() {
        String path = System.getProperty("valvadex.config", "valvadex.conf");
        if (new File(path).isFile()) {
            try (InputStream in = new FileInputStream(path)) {
                file.load(in);
            } catch (Exception e) {
                // A file that cannot be read is reported through Logger with the path as the
                // message, and lookups fall back to system properties and defaults.
                Logger.println("Configure", path, e);
            }
        }
    }

    public static Configure getInstance() {
        return instance;
    }

    public String getValue(String key, String def) {
        // The nested calls give the order: system property, then file, then def. The trim covers
        // all three, so a missing key with a null def throws NullPointerException.
        return System.getProperty(key, file.getProperty(key, def)).trim();
    }

    public boolean getBoolean(String key, boolean def) {
        // Boolean.parseBoolean gives true only for "true" in any case, so values such as "yes" or
        // "1" give false.
        return Boolean.parseBoolean(getValue(key, String.valueOf(def)));
    }

    public int getInt(String key, int def) {
        // A value of " 42 " is trimmed to 42, while a value that is not a decimal int, such as
        // "4x", throws NumberFormatException.
        return Integer.parseInt(getValue(key, String.valueOf(def)));
    }
}
