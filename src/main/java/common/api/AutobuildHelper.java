package common.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Files in the working directory for the script that deploys and watches a service.
 */
public class AutobuildHelper {

    /**
     * Writes this JVM's process id to app.pid.
     */
    public static void writePidFile() {
        write("app.pid", String.valueOf(ProcessHandle.current().pid()));
    }

    /**
     * Writes "started" to app.status once the app has launched.
     */
    public static void commitStarted() {
        write("app.status", "started");
    }

    private static void write(String fileName, String content) {
        try {
            Files.writeString(Paths.get(fileName), content);
        } catch (IOException ex) {
            System.out.println("[AutobuildHelper] Cannot write " + fileName + ": " + ex.getMessage());
        }
    }
}
