/*
 * Checks that SConfig reads INI values by section and name, skipping comment lines, and that a
 * later init on a nonexistent path drops earlier values.
 */
package common.utils.config;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SConfigTest {

    @Test
    void readsValuesBySectionAndEmptiesOnAMissingFile(@TempDir Path dir) throws Exception {
        Path ini = dir.resolve("test.ini");
        Files.writeString(ini, "; comment\n[db]\nhost = 127.0.0.1\n# port = 1\n[api]\nport=8080\n");

        SConfig.init(ini.toString());
        assertEquals("127.0.0.1", SConfig.get("db", "host"));
        assertEquals("8080", SConfig.get("api", "port"));
        // The "# port = 1" line is a comment, so db has no port.
        assertNull(SConfig.get("db", "port"));
        // host exists only under db, not api.
        assertNull(SConfig.get("api", "host"));

        SConfig.init(dir.resolve("missing.ini").toString());
        assertNull(SConfig.get("db", "host"));
    }
}
