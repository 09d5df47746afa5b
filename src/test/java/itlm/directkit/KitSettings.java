package itlm.directkit;

import directlca.DirectLcaStandIn;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Test settings: the shipped directkit.properties with some values changed, in a folder of its
 * own that ConfigPath (and user.home) point at. Call it before the kit's classes load (surefire
 * gives each test class its own JVM).
 */
class KitSettings {

    static File folder;

    static File use(Map<String, String> changes) throws Exception {
        // The path is relative to the working directory.
        Properties settings = load("directkit.properties");
        settings.putAll(changes);
        // A new temporary folder per call; folder keeps the last one.
        folder = Files.createTempDirectory("directkit").toFile();
        File file = new File(folder, "directkit.properties");
        try (FileOutputStream out = new FileOutputStream(file)) {
            settings.store(out, null);
        }
        System.setProperty("DirectKitConfigPath", folder.getPath());
        // user.home is set too, so code reading the home folder also lands in the test folder.
        System.setProperty("user.home", folder.getPath());
        return file;
    }

    /** Starts the DirectLCA stand-in on free ports and points the kit's settings at it. */
    static DirectLcaStandIn standIn(Map<String, String> changes) throws Exception {
        Properties standInSettings = load("stubs/directlca.properties");
        standInSettings.setProperty("ActPort", "0");
        standInSettings.setProperty("DurationPort", "0");
        standInSettings.setProperty("HttpPort", "0");
        DirectLcaStandIn standIn = DirectLcaStandIn.start(standInSettings);
        Map<String, String> settings = new HashMap<>(changes);
        // Put after copying, so these two ports override the caller's changes.
        settings.put("A_DirectLcaConcurrentServerPort", "" + standIn.getActPort());
        settings.put("D_DirectLcaConcurrentServerPort", "" + standIn.getDurationPort());
        use(settings);
        return standIn;
    }

    /** The shopper opens a page with the given query (e.g. "&login=a&password=b"): its redirect. */
    static String shopper(String pageUrl, String query) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(pageUrl + query).openConnection();
        // Redirects are not followed, so Location holds the page's redirect target;
        // getResponseCode sends the request.
        page.setInstanceFollowRedirects(false);
        page.getResponseCode();
        // null when the page answers without a redirect.
        return page.getHeaderField("Location");
    }

    private static Properties load(String path) throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(path)) {
            settings.load(in);
        }
        return settings;
    }
}
