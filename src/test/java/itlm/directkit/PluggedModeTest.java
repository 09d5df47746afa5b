/*
 * Runs DirectKit in plugged mode, where each test first writes the bouchon.properties file in the
 * KitSettings folder and then calls DirectKit or DirectKitHandler. settings switches the kit to
 * plugged mode once for the class. The first test copies the bouchon.properties from the working
 * directory; the others build the file with stub, which replaces everything written before. Ids
 * from newId are checked by prefix against md5Hex of "KID" followed by the file's ipAddressDKIT,
 * so changing that value changes the expected prefix.
 */
package itlm.directkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/** Plugged mode (isPlugged=true): Kronos reads bouchon.properties in user.home instead of asking DirectLCA. */
public class PluggedModeTest {

    private static File bouchon;

    @BeforeClass
    public static void settings() throws Exception {
        KitSettings.use(Map.of("isPlugged", "true"));
        bouchon = new File(KitSettings.folder, "bouchon.properties");
    }

    @Test
    public void shippedStubFileRunsTheDemoKronosPage() throws Exception {
        // REPLACE_EXISTING lets this test run after another one has already written the file.
        Files.copy(new File("bouchon.properties").toPath(), bouchon.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // As Demo.kronosPage does it.
        String id = DirectKit.newId();
        assertTrue(id.startsWith(md5Hex("KID127.0.0.1")));
        String url = DirectKit.getInitUrl("127.0.0.1", id, "lcaTestServiceCode", "Service", "http://localhost:8080/servlet/itlm.demo.Demo?kronos=yes", "errorUrl", "endUrl");
        assertEquals("http://localhost:8080/servlet/itlm.demo.Demo?kronos=yes&ID=" + id + "&serviceCode=lcaTestServiceCode&serviceName=Service"
                + "&url=http%3A%2F%2Flocalhost%3A8080%2Fservlet%2Fitlm.demo.Demo%3Fkronos%3Dyes&errorUrl=errorUrl&endUrl=endUrl", url);
        String key = DirectKit.getKey(id);
        // The file copied from the working directory makes checkSession answer 0, while
        // stubFileValues gets 1 when sessionStarted is false.
        assertEquals(0, DirectKit.checkSession(id, key, "lcaTestServiceCode"));
    }

    @Test
    public void stubFileValues() throws Exception {
        stub(Map.of("ipAddressDKIT", "10.0.0.5", "sessionStarted", "false"));
        String id = DirectKit.newId();
        assertTrue(id.startsWith(md5Hex("KID10.0.0.5")));
        // With no urlReturn key in the file, getInitUrl throws ServiceNotAvailableException.
        try {
            DirectKit.getInitUrl("m", id, "svc", "Service", "http://shop/back", null, null);
            fail();
        } catch (ServiceNotAvailableException expected) {
        }
        // The failed call may be made again once urlReturn is set.
        stub(Map.of("ipAddressDKIT", "10.0.0.5", "urlReturn", "http://stub/start", "sessionStarted", "false"));
        // With urlReturn set, the init URL is urlReturn, then "?", then the query. The errorUrl
        // and endUrl parameters are absent because both were passed as null.
        assertEquals("http://stub/start?ID=" + id + "&serviceCode=svc&serviceName=Service&url=http%3A%2F%2Fshop%2Fback",
                DirectKit.getInitUrl("m", id, "svc", "Service", "http://shop/back", null, null));
        assertEquals(1, DirectKit.checkSession(id, DirectKit.getKey(id), "svc"));

        // A file without ipAddressDKIT makes newId itself fail with ServiceNotAvailableException.
        stub(Map.of("urlReturn", "http://stub/start"));
        try {
            DirectKit.newId();
            fail();
        } catch (ServiceNotAvailableException expected) {
        }
    }

    @Test
    public void handlerForcedErrors() throws Exception {
        stub(Map.of("ipAddressDKIT", "127.0.0.1", "newIdError", "1010", "getKeyError", "1180", "checkSessionError", "1170",
                "stopError", "1020", "getInitUrlError", "9999", "getInitUrlErrorError", "abc"));
        // The handler answers a forced error as the word error, character 3 as separator, then the
        // code from the file.
        String error = "error" + (char) 3;
        DirectKitHandler handler = new DirectKitHandler();
        assertEquals(error + "1010", handler.analyseRequest("newId", new Vector()));
        assertEquals(error + "1180", handler.analyseRequest("getKey", new Vector(List.of("id"))));
        assertEquals(error + "1170", handler.analyseRequest("checkSession", new Vector(List.of("id", "key", "svc"))));
        assertEquals(error + "1020", handler.analyseRequest("stop", new Vector(List.of("id"))));
        // The forced 9999 for getInitUrl and the non-numeric abc for getInitUrlError both come
        // back as 1150, unlike the other four methods, whose forced code is returned as written.
        assertEquals(error + "1150", handler.analyseRequest("getInitUrl", new Vector(List.of("m", "id", "svc", "s", "u", "null", "null"))));
        assertEquals(error + "1150", handler.analyseRequest("getInitUrlError", new Vector(List.of("id"))));

        // An empty newIdError forces nothing, so newId answers a normal id again.
        stub(Map.of("ipAddressDKIT", "127.0.0.1", "newIdError", ""));
        assertTrue(handler.analyseRequest("newId", new Vector()).startsWith(md5Hex("KID127.0.0.1")));
    }

    /**
     * The whole file is rewritten from this map, so keys from an earlier stub call do not carry
     * over.
     */
    private static void stub(Map<String, String> values) throws Exception {
        Properties stub = new Properties();
        stub.putAll(values);
        try (FileOutputStream out = new FileOutputStream(bouchon)) {
            stub.store(out, null);
        }
    }

    private static String md5Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // Signum 1 keeps the digest unsigned, and %032x pads to 32 hex digits so that leading zero
        // bytes still appear in the string.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
