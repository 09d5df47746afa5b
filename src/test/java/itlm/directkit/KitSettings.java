package itlm.directkit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

/**
 * Test settings: the shipped directkit.properties with some values changed, in a folder of its
 * own that ConfigPath is pointed at. Call it before the kit's classes load (one JVM a test class).
 */
class KitSettings {

    static File folder;

    static File use(Map<String, String> changes) throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("directkit.properties")) {
            settings.load(in);
        }
        settings.putAll(changes);
        folder = Files.createTempDirectory("directkit").toFile();
        File file = new File(folder, "directkit.properties");
        try (FileOutputStream out = new FileOutputStream(file)) {
            settings.store(out, null);
        }
        System.setProperty("DirectKitConfigPath", folder.getPath());
        System.setProperty("user.home", folder.getPath());
        return file;
    }
}
