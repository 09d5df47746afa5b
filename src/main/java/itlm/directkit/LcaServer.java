package itlm.directkit;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import itlm.logging.Logger;

/**
 * Lca server: answers the plain text protocol of DirectKitHandler.analyseRequest.
 * A request is one line: the method name, then its parameters, separated by Constants.DELIMITER.
 * The answer is one line: the result, or "error", the delimiter and the error code.
 */
public class LcaServer {

	/**
	 * When false, DKitConcurrentServer does not initialize the server and start() does nothing.
	 */
	public static boolean enabled = true;

	private static ServerSocket serverSocket;
	private static Thread listener;
	private static String LOG_PREFIX = LcaServer.class.getName();

	/**
	 * Opens the listening socket on Constants.concurrentServerPort, at the local address when one
	 * is set (DirectKitServerLocalIPAddress), else at Constants.concurrentServerHost.
	 * A second call keeps the socket already open.
	 */
	public static synchronized void initialize() throws Exception {
		// A later call keeps the open socket and ignores any new address or port setting.
		if (serverSocket != null) {
			return;
		}
		// Only the first local address is used.
		InetAddress address = (Constants.localAddresses != null) ? Constants.localAddresses[0] : InetAddress.getByName(Constants.concurrentServerHost);
		// If the port is taken, this throws and serverSocket stays null, so a later call tries to
		// bind again.
		serverSocket = new ServerSocket(Constants.concurrentServerPort, Constants.defaultBacklog, address);
		Logger.log(6, LOG_PREFIX+".initialize()", "DirectKit Lca Server listening on " + address.getHostAddress() + ":" + Constants.concurrentServerPort);
	}

	/**
	 * Starts the thread accepting connections. A server never initialized is initialized here
	 * (Constants.initDirectKit starts it that way); a disabled or already started server is left
	 * as it is.
	 */
	public static synchronized void start() throws Exception {
		// listener is never set back to null. Once acceptConnections ends, start does not restart
		// it.
		if (!enabled || listener != null) {
			return;
		}
		initialize();
		listener = new Thread(LcaServer::acceptConnections, "DirectKit Lca Server");
		listener.start();
	}

	/**
	 * Accepts connections until the listening socket fails; each connection is served by its own
	 * thread, since some methods wait for DirectLCA.
	 */
	private static void acceptConnections() {
		try {
			// The loop ends only when accept throws, for example when the socket is closed.
			while (true) {
				Socket socket = serverSocket.accept();
				new Thread(() -> serve(socket), "DirectKit Lca Connection").start();
			}
		}
		catch (Exception e) {
			Logger.log(3, LOG_PREFIX+".acceptConnections()", e.toString(), e);
		}
	}

	/**
	 * Reads one request line, answers it with a new DirectKitHandler, then closes the connection.
	 */
	private static void serve(Socket socket) {
		MessageReaderWriter readerWriter;
		try {
			readerWriter = new MessageReaderWriter(socket);
		}
		catch (IOException e) {
			Logger.log(3, LOG_PREFIX+".serve()", e.toString(), e);
			return;
		}
		try {
			String line = readerWriter.readMessage();
			if (line != null) {
				// -1 keeps empty trailing fields, so each parameter stays at its position.
				String[] fields = line.split(Constants.DELIMITER, -1);
				// split always gives at least one field, even for an empty line. The parameter
				// list may be empty, but subList never fails. Constants.DELIMITER is read as a
				// regular expression.
				Vector params = new Vector(Arrays.asList(fields).subList(1, fields.length));
				readerWriter.sendMessage(new DirectKitHandler().analyseRequest(fields[0], params));
			}
		}
		catch (Exception e) {
			Logger.log(3, LOG_PREFIX+".serve()", e.toString(), e);
		}
		// The connection is closed after success or failure alike, so a connection carries exactly
		// one request.
		readerWriter.close();
	}
}
