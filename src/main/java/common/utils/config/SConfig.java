package common.utils.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings loaded from one INI file: [section] lines, key = value lines, and ; or # comments.
 */
public class SConfig {
    private static final Map<String, Map<String, String>> SECTIONS = new HashMap<>();

    /**
     * Replaces the settings with the file's; a missing file is reported and leaves them empty.
     */
    public static void init(String path) {
        SECTIONS.clear();
        try {
            Map<String, String> section = SECTIONS.computeIfAbsent("", k -> new HashMap<>());
            for (String raw : Files.readAllLines(Paths.get(path))) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }
                int eq = line.indexOf('=');
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = SECTIONS.computeIfAbsent(line.substring(1, line.length() - 1).trim(), k -> new HashMap<>());
                } else if (eq > 0) {
                    section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException ex) {
            System.out.println("[SConfig] Cannot read config file " + path + ": " + ex);
        }
    }

    /**
     * The value, or null when the section or the key is absent.
     */
    public static String get(String section, String key) {
        Map<String, String> values = SECTIONS.get(section);
        return values == null ? null : values.get(key);
    }
}
