package itlm.directkit;

import java.net.InetAddress;

import org.apache.xmlrpc.WebServer;
import org.apache.xmlrpc.XmlRpcHandler;

import itlm.logging.Logger;

/**
 * Xml server: answers XML-RPC calls to the methods of DirectKitHandler.
 */
public class XmlServer {

	/**
	 * When false, DKitConcurrentServer does not initialize the server and start() does nothing.
	 */
	public static boolean enabled = true;

	private static WebServer webServer;
	private static boolean started = false;
	private static String LOG_PREFIX = XmlServer.class.getName();

	/**
	 * Builds the XML-RPC web server on Constants.xmlServerPort, at the same address as the Lca
	 * server. A second call keeps the server already built.
	 */
	public static synchronized void initialize() throws Exception {
		// Synchronized with start(), so concurrent calls build only one server.
		if (webServer != null) {
			return;
		}
		// The first local address when the list is set, else the concurrent server host resolved
		// by name.
		InetAddress address = (Constants.localAddresses != null) ? Constants.localAddresses[0] : InetAddress.getByName(Constants.concurrentServerHost);
		webServer = new WebServer(Constants.xmlServerPort, address);
		// A DirectKitHandler keeps its outcome in a field, so each call gets a handler of its own.
		// Registered as the default handler, it receives every method name as the client sent it.
		webServer.addHandler("$default", (XmlRpcHandler) (method, params) -> new DirectKitHandler().execute(method, params));
		Logger.log(6, LOG_PREFIX+".initialize()", "DirectKit Xml Server on " + address.getHostAddress() + ":" + Constants.xmlServerPort);
	}

	/**
	 * Opens the socket and starts listening. A server never initialized is initialized here
	 * (Constants.initDirectKit starts it that way); a disabled or already started server is left
	 * as it is.
	 */
	public static synchronized void start() throws Exception {
		// started is set only after webServer.start() returns, so a start that threw can be tried
		// again.
		if (!enabled || started) {
			return;
		}
		initialize();
		webServer.start();
		started = true;
	}
}
