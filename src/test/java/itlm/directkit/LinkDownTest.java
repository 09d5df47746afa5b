/*
 * Checks that the kit's two links fail in a controlled way when DirectLCA does not answer
 * properly. The act port points at a port that was freed, so any connection to it is refused. The
 * duration port points at a socket that the test serves itself: it sends one answer signed with
 * the wrong key and then one signed with the kit's key.
 */
package itlm.directkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Links without a DirectLCA that answers: nothing listens on the act port, and on the duration
 * port a peer of the test's own answers with a wrong digest first.
 */
public class LinkDownTest {

    /**
     * A link that hangs fails the test after 10 s instead of blocking the build.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(10);

    static ServerSocket peer;

    @BeforeClass
    public static void settings() throws Exception {
        // The port is opened and closed at once, leaving a port on which nothing listens.
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        // A backlog of 1 is enough, as the peer thread accepts only one connection.
        peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // durationKey is the kit's key for the duration link, so only answers signed with it are
        // valid.
        KitSettings.use(Map.of("A_DirectLcaConcurrentServerPort", "" + closed,
                "D_DirectLcaConcurrentServerPort", "" + peer.getLocalPort(), "D_SecretKey", "durationKey"));
    }

    @AfterClass
    public static void close() throws Exception {
        peer.close();
    }

    @Test
    public void noLinkGivesServiceNotAvailable() throws Exception {
        // A refused connection must surface as ServiceNotAvailableException on every act request
        // tried.
        try {
            DirectKit.getAuthenticationUrl("store1", "sess1", "http://shop/back");
            fail("no ServiceNotAvailableException");
        } catch (ServiceNotAvailableException e) {
        }
        try {
            DirectKit.getStoreList("merchant");
            fail("no ServiceNotAvailableException");
        } catch (ServiceNotAvailableException e) {
        }
    }

    @Test
    public void answerWithWrongDigestIsDropped() throws Exception {
        Thread peerThread = new Thread(() -> {
            try (Socket s = peer.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                // The answer must repeat the request's id, taken as the first 8 characters of the
                // line the kit sent.
                String id = in.readLine().substring(0, 8);
                String wrong = "<acksystest epoch=\"1\"/>";
                String right = "<acksystest epoch=\"2\"/>";
                // The first answer is signed with another key; the kit must ignore it and keep
                // reading.
                out.println(id + wrong + DigestUtil.sign(id, wrong, "otherKey"));
                out.println(id + right + DigestUtil.sign(id, right, "durationKey"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if accept never returns.
        peerThread.setDaemon(true);
        peerThread.start();
        // The expected 2 matches the epoch of the correctly signed answer, not the 1 of the
        // dropped one.
        assertEquals(2, DirectKit.sendSystest(false));
    }
}
