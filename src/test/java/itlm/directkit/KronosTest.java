package itlm.directkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import directlca.DirectLcaStandIn;
import itlm.types.AuthorisationTypes;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Kronos (paid-by-duration) sessions with the DirectLCA stand-in. */
public class KronosTest {

    private static DirectLcaStandIn standIn;
    private static HttpServer merchant;
    /** Paths of the merchant's notification URLs called by the kit. */
    private static final BlockingQueue<String> notified = new LinkedBlockingQueue<>();
    /** What is printed, with the stand-in's log of the lines it receives. */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeClass
    public static void settings() throws Exception {
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                printed.write(b);
            }
        }, true));
        // Port 0 lets the system pick a free port, which is then read back to build the
        // notification URLs.
        merchant = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        merchant.createContext("/", exchange -> {
            notified.add(exchange.getRequestURI().toString());
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        merchant.start();
        String base = "http://127.0.0.1:" + merchant.getAddress().getPort();
        // The kit replaces $ID with the Kronos id, so a start for id X arrives as the path
        // /start?id=X.
        standIn = KitSettings.standIn(Map.of("StartUrl_svc", base + "/start?id=$ID", "StopUrl_svc", base + "/stop?id=$ID"));
    }

    @AfterClass
    public static void stopServers() {
        standIn.stop();
        merchant.stop(0);
        // The paid flag is static, so it is reset for whatever runs later in this JVM.
        DirectLcaStandIn.setPaid(false);
    }

    @Test
    public void sessionStartsOnTheShoppersPageAndStops() throws Exception {
        DirectLcaStandIn.setPaid(true);
        String id = DirectKit.newId();
        // Compares with the 32-digit MD5 hex of "KID" plus the shopper's address.
        assertTrue(id.startsWith(md5Hex("KID127.0.0.1")));
        String key = DirectKit.getKey(id);
        String url = DirectKit.getInitUrl("127.0.0.1", id, "svc", "Service 1", "http://shop/back", "http://shop/error", null);
        // Query values are URL-encoded: the space of "Service 1" becomes + and the slashes of the
        // back URL become %2F.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:" + standIn.getHttpPort() + "/kronos\\?s=[0-9a-f]+&ID=" + id
                + "&serviceCode=svc&serviceName=Service\\+1&url=http%3A%2F%2Fshop%2Fback&errorUrl=http%3A%2F%2Fshop%2Ferror"));
        assertEquals(0, DirectKit.getInitUrlError(id));
        // Before the shopper confirms, checkSession is expected to give 1.
        assertEquals(1, DirectKit.checkSession(id, key, "svc"));

        // With paid set to true, the confirmed page redirects to the back URL.
        assertEquals("http://shop/back", KitSettings.shopper(url, "&confirm=OK"));
        // The wait of up to 5 s covers the notifier thread and the HTTP call.
        assertEquals("/start?id=" + id, notified.poll(5, TimeUnit.SECONDS));
        assertEquals(0, DirectKit.checkSession(id, key, "svc"));
        awaitPrinted("<ackstart code=\"0\" id=\"" + id + "\"/>");
        try {
            // Once the session has started, asking for its key again must throw.
            DirectKit.getKey(id);
            fail();
        } catch (RequestAlreadyCalledException expected) {
        }

        DirectKit.stop(id);
        assertEquals(3, DirectKit.checkSession(id, key, "svc"));
        awaitPrinted("Kronos session " + id + " stopped by the kit, cause 013");
    }

    /**
     * With paid set to false, the confirmation sends the shopper to the error URL and the kit
     * calls the stop URL.
     */
    @Test
    public void refusedStartStopsTheSession() throws Exception {
        DirectLcaStandIn.setPaid(false);
        String id = DirectKit.newId();
        String key = DirectKit.getKey(id);
        String url = DirectKit.getInitUrl("127.0.0.1", id, "svc", "Service", "http://shop/back", "http://shop/error", null);
        assertEquals("http://shop/error", KitSettings.shopper(url, "&confirm=OK"));
        assertEquals("/stop?id=" + id, notified.poll(5, TimeUnit.SECONDS));
        assertEquals(3, DirectKit.checkSession(id, key, "svc"));
    }

    @Test
    public void startOfAClosedOrUnknownSessionIsRefused() throws Exception {
        DirectLcaStandIn.setPaid(true);
        // Stopped by the merchant before the shopper confirms.
        String stopped = DirectKit.newId();
        String key = DirectKit.getKey(stopped);
        String url = DirectKit.getInitUrl("127.0.0.1", stopped, "svc", "Service", "http://shop/back", null, null);
        // The merchant stops the session before the shopper confirms, so the start answer carries
        // code 1 instead of 0.
        DirectKit.stop(stopped);
        KitSettings.shopper(url, "&confirm=OK");
        awaitPrinted("<ackstart code=\"1\" id=\"" + stopped + "\"/>");
        assertEquals(3, DirectKit.checkSession(stopped, key, "svc"));

        // Gone from the kit (expired) before the shopper confirms.
        String gone = DirectKit.newId();
        url = DirectKit.getInitUrl("127.0.0.1", gone, "svc", "Service", "http://shop/back", null, null);
        // The id is taken straight out of the kit's Kronos contexts, the state an expired entry
        // leaves behind.
        CollectingTask.getKidClientContexts().remove(gone);
        KitSettings.shopper(url, "&confirm=OK");
        awaitPrinted("<ackstart code=\"1\" id=\"" + gone + "\"/>");
        // After 200 ms no merchant URL is expected to have been called.
        assertEquals(null, notified.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void sessionRules() throws Exception {
        String id = DirectKit.newId();
        String key = DirectKit.getKey(id);
        String bare = DirectKit.getInitUrl("127.0.0.1", id, AuthorisationTypes.BARE_URL, "Service", "http://shop/back", null, null);
        // With BARE_URL the URL is expected to carry only the s parameter.
        assertTrue(bare, bare.matches("http://127\\.0\\.0\\.1:" + standIn.getHttpPort() + "/kronos\\?s=[0-9a-f]+"));
        try {
            DirectKit.getInitUrl("127.0.0.1", id, AuthorisationTypes.BARE_URL, "Service", "http://shop/back", null, null);
            fail();
        } catch (RequestAlreadyCalledException expected) {
        }
        // A wrong key gives 10, a wrong service 11, and both wrong 12.
        assertEquals(10, DirectKit.checkSession(id, "wrongKey", AuthorisationTypes.BARE_URL));
        assertEquals(11, DirectKit.checkSession(id, key, "otherService"));
        assertEquals(12, DirectKit.checkSession(id, "wrongKey", "otherService"));
        try {
            // An id the kit does not know throws instead of returning a code.
            DirectKit.checkSession("unknownId", key, "svc");
            fail();
        } catch (NoSuchContextException expected) {
        }
    }

    /** Waits (at most 5 s) until text is printed, e.g. by the stand-in when it receives a line. */
    private static void awaitPrinted(String text) throws InterruptedException {
        // The text is checked at most 100 times, 50 ms apart, about 5 s in all.
        for (int i = 0; i < 100 && !printed.toString().contains(text); i++) {
            Thread.sleep(50);
        }
        assertTrue("not printed: " + text, printed.toString().contains(text));
    }

    private static String md5Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // %032x pads to 32 digits, so a digest whose first byte is zero keeps its leading zeros.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
