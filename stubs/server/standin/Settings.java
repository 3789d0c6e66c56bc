package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The stand-ins' shared settings: stubs/standin.properties, named by the system property yunpan.standin. */
public class Settings {
    private final Properties props = new Properties();

    public static Settings load() {
        String path = System.getProperty("yunpan.standin", "stubs/standin.properties");
        try (InputStream in = new FileInputStream(path)) {
            Settings settings = new Settings();
            settings.props.load(in);
            return settings;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in settings not readable: " + path, e);
        }
    }

    public String get(String key) {
        String value = props.getProperty(key);
        return value == null ? "" : value.trim();
    }

    public long getLong(String key, long def) {
        String value = get(key);
        return value.isEmpty() ? def : Long.parseLong(value);
    }

    /** A comma separated list; empty entries are dropped. */
    public List<String> list(String key) {
        List<String> out = new ArrayList<>();
        for (String s : get(key).split(",")) {
            if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }
}
