/*
 * Runs kit calls that need no DirectLCA link, using the shipped settings unchanged. Two tests
 * capture standard output around a main method and check the last printed text. The other two call
 * the demo store's identification and the error-text lookup directly.
 */
package itlm.directkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs that need no DirectLCA: the version, the demo log file, the demo store's identification, error texts. */
public class DirectKitTest {

    @BeforeClass
    public static void settings() throws Exception {
        // An empty map keeps every shipped value; the settings must be written before DirectKit's
        // classes load.
        KitSettings.use(Map.of());
    }

    @Test
    public void mainPrintsTheVersion() {
        // The old stream is kept so the finally block can restore it even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            DirectKit.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("DirectKit version 1.16.3", printed.toString().trim());
    }

    @Test
    public void logMainPrintsTheDemoLogFile() throws Exception {
        String logFolder = KitSettings.folder + File.separator + "logs" + File.separator;
        // Properties.load reads a backslash as an escape, so each backslash of a Windows path is
        // doubled to survive the load.
        Files.writeString(new File(KitSettings.folder, "demo.properties").toPath(), "DemoLogPath=" + logFolder.replace("\\", "\\\\") + "\n");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            itlm.demo.Log.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Only the end is compared, as the printed line may start with other text before the path.
        assertTrue(printed.toString().trim().endsWith("log file is : " + logFolder + "demo.log"));
    }

    @Test
    public void demoStoreIdentifiesTheShopper() throws Exception {
        // For the demo store the authentication URL is the back URL itself, and the session then
        // counts as identified.
        String url = DirectKit.getAuthenticationUrl(DemoGateway.DEMO_STORE_ID, "session1", "http://shop/back");
        assertEquals("http://shop/back", url);
        assertTrue(DirectKit.isIdentified(DemoGateway.DEMO_STORE_ID, "session1"));
        assertEquals("Jean", DirectKit.getFirstName(DemoGateway.DEMO_STORE_ID, "session1"));
    }

    @Test
    public void errorDescriptionOfKitAndUnknownCodes() throws Exception {
        assertEquals("Null parameter", DirectKit.getErrorDescription("store", "session", 1020));
        assertEquals("Invalid store id", DirectKit.getErrorDescription("store", "session", 2081));
        // A code with no text gives null, not an exception.
        assertNull(DirectKit.getErrorDescription("store", "session", 999));
    }
}
