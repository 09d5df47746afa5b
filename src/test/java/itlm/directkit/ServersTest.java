package itlm.directkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Vector;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server program: the LCA text server and the XML-RPC server, started as main starts them. */
public class ServersTest {

    static final String D = "\u0003";
    static int lcaPort;
    static int xmlPort;

    @BeforeClass
    public static void startServers() throws Exception {
        lcaPort = freePort();
        xmlPort = freePort();
        KitSettings.use(Map.of("DirectKitConcurrentServerPort", "" + lcaPort, "DirectKitXmlServerPort", "" + xmlPort));
        DKitConcurrentServer.main(new String[0]);
    }

    @Test
    public void lcaServerAnswersTextLines() throws Exception {
        assertEquals("Null parameter", textCall("getErrorDescription" + D + "store" + D + "session" + D + "1020"));
        assertEquals("error" + D + "1060", textCall("getErrorDescription" + D + D + "session" + D + "1020"));
        // An empty last field is still a parameter: a blank session id, not a missing one (1150).
        assertEquals("error" + D + "1070", textCall("isIdentified" + D + "store" + D));
        // An item number that is not a number is an invalid parameter (1150).
        assertEquals("error" + D + "1150", textCall("addInvoiceItem" + D + "ref" + D + "ITEM01" + D + "two" + D + "desc"
                + D + "9.81" + D + "1" + D + "19.6" + D + "comment" + D + "1" + D + "1"));
    }

    @Test
    public void authorisationErrorReportsTheRealError() throws Exception {
        String daUrl = DirectKit.getAuthorisationUrl(DemoGateway.DEMO_STORE_ID, "servers1", 10, "EUR", "digitalCart",
                "http://shop/paid");
        // The authorisation is another store's (1060): not looked up again by session.
        assertEquals("error" + D + "1060",
                new DirectKitHandler().analyseRequest("getAuthorisationError", params("otherStore", "servers1", daUrl)));
    }

    @Test
    public void xmlServerAnswersXmlRpcCalls() throws Exception {
        XmlRpcClient client = new XmlRpcClient("http://127.0.0.1:" + xmlPort + "/");
        assertEquals("Null parameter", client.execute("getErrorDescription", params("store", "session", "1020")));
        try {
            client.execute("getErrorDescription", params("", "session", "1020"));
            fail("a blank store id must be refused");
        } catch (XmlRpcException e) {
            assertEquals(1060, e.code);
        }
    }

    @Test
    public void unknownMethodDoesNotAnswerThePreviousResult() throws Exception {
        DirectKitHandler handler = new DirectKitHandler();
        assertEquals("Null parameter", handler.analyseRequest("getErrorDescription", params("store", "session", "1020")));
        assertEquals("error" + D + "1100", handler.analyseRequest("noSuchMethod", params("store", "session")));
        assertEquals("Null parameter", handler.execute("getErrorDescription", params("store", "session", "1020")));
        assertEquals("null", handler.execute("noSuchMethod", params("store", "session")));
    }

    static String textCall(String line) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", lcaPort)) {
            new PrintWriter(socket.getOutputStream(), true).println(line);
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    static Vector<Object> params(Object... values) {
        return new Vector<>(java.util.Arrays.asList(values));
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
