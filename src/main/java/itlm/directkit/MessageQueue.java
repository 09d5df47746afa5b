package itlm.directkit;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import itlm.logging.Logger;

/**
 * The link to DirectLCA: one for the act server (getInstance(true)), one for the duration server
 * (getInstance(false)).
 * A line on the link is the 8-digit message id, the XML, and the digest of both with the link's
 * secret key (DigestUtil.sign). The link is opened by the first send (or getInterfaceIp), and again
 * by the first send after it was dropped.
 * The reader thread (this Runnable, registered with CollectingTask) reads the open link: an answer
 * wakes the ResponseMessage waiting under its id in CollectingTask.getSyncRequests(); any other
 * message is handed to DirectKit.processAsyncResponse on the reader thread itself, which sends
 * acks but never waits for an answer. A timer sends a systest every Constants.systestTimerPeriod
 * ms while the link is open.
 */
public class MessageQueue implements Runnable {

    /**
     * Each of the two links is created on first use, under the class lock.
     */
    private static MessageQueue actQueue = null;
    private static MessageQueue durationQueue = null;

    private boolean act;
    private String name;
    private Socket socket = null;
    private MessageReaderWriter link = null;
    /**
     * receive reads this on the reader thread without the lock, which is why it is volatile.
     */
    private volatile String secretKey;
    // The new key sent with changeToNewKey: lines signed with it are accepted until setSecretKey.
    private volatile String boundKey = null;
    /**
     * lastEpoch starts at 0, so the first systest with a positive epoch is accepted.
     */
    private long lastEpoch = 0;

    /**
     * @param act true for the act link, false for the duration link.
     */
    public static synchronized MessageQueue getInstance(boolean act) {
        if (act) {
            if (actQueue == null) {
                actQueue = new MessageQueue(true);
            }
            return actQueue;
        }
        if (durationQueue == null) {
            durationQueue = new MessageQueue(false);
        }
        return durationQueue;
    }

    private MessageQueue(boolean act) {
        this.act = act;
        name = act ? "Act" : "Duration";
        // A configuration error is only logged. The queue is still built, and the reader and timer
        // still start.
        if (!Constants.initDirectKit(act ? "ActDLCACommunicationHandler" : "DurationDLCACommunicationHandler")) {
            Logger.log(3, "MessageQueue()", name + ", configuration error, the link will not open");
        }
        secretKey = act ? Constants.actSecretKey : Constants.durationSecretKey;

        Thread reader = new Thread(this);
        // It is a daemon thread, so it does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        CollectingTask.registerThread(this, reader);

        // The timer is a daemon too. The first systest runs one full period after construction.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                systest();
            }
        }, Constants.systestTimerPeriod, Constants.systestTimerPeriod);
    }

    /**
     * Sends the request of msg, signed with the link's key. Opens the link first if there is
     * none; throws if it cannot be opened or the write fails (the link is then dropped).
     */
    public synchronized void send(ResponseMessage msg) throws Exception {
        // The lock is held through connect and write, so lines sent from different threads never
        // interleave.
        MessageReaderWriter current = connect();
        String id = msg.getId();
        String xml = msg.getRequest();
        try {
            // For example, id 00000012 with XML <a/> gives "00000012<a/>" followed by 32 hex
            // digits.
            current.sendMessage(id + xml + DigestUtil.sign(id, xml, secretKey));
        } catch (Exception e) {
            // The failed link is dropped before rethrowing, so the next send opens a new one.
            drop(current);
            throw e;
        }
    }

    /** Drops the link; the next send opens a new one. */
    public synchronized void reset() {
        if (link != null) {
            Logger.log(4, "MessageQueue.reset()", name + ", link dropped");
            // The socket is closed first: that ends a readLine in progress on the reader thread,
            // which holds the reader's lock that link.close() needs.
            try {
                socket.close();
            } catch (IOException e) {
                Logger.log(4, "MessageQueue.reset()", name + ", " + e.toString(), e);
            }
            link.close();
            link = null;
            socket = null;
        }
    }

    /**
     * Says whether to answer a systest of DirectLCA: only one newer than the last one accepted,
     * or any when force.
     */
    public synchronized boolean acceptSystest(boolean force, long epoch) {
        // An equal epoch is refused too, so a repeated systest is answered once.
        if (!force && epoch <= lastEpoch) {
            return false;
        }
        lastEpoch = epoch;
        return true;
    }

    /** From now on the link signs and checks with key. */
    public synchronized void setSecretKey(String key) {
        secretKey = key;
        // After the switch, lines signed with the previous key are dropped.
        boundKey = null;
    }

    /**
     * Binds to the link the new key just sent with changeToNewKey: until setSecretKey switches to
     * it, lines signed with it are accepted as well as those signed with the current key.
     */
    public synchronized void bindSession(String key) {
        boundKey = key;
    }

    /** The local address of the link's socket (the link is opened if needed). */
    public synchronized String getInterfaceIp() throws Exception {
        connect();
        return socket.getLocalAddress().getHostAddress();
    }

    /** The reader thread: reads the open link, or waits until a send opens one. */
    public void run() {
        while (true) {
            MessageReaderWriter current;
            // The lock covers only picking the link. Reading happens outside it, so send and reset
            // are not held up by a blocked read.
            synchronized (this) {
                while (link == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Logger.log(3, "MessageQueue.run()", name + ", " + e.toString(), e);
                        return;
                    }
                }
                current = link;
            }
            try {
                String line;
                while ((line = current.readMessage()) != null) {
                    receive(line);
                }
                Logger.log(4, "MessageQueue.run()", name + ", link closed by DirectLCA");
            } catch (Exception e) {
                Logger.log(4, "MessageQueue.run()", name + ", " + e.toString(), e);
            }
            // Only this link is dropped. A newer one that a send opened in the meantime stays.
            drop(current);
        }
    }

    /** Opens the link if there is none (through the SOCKS proxy when UseSocksProxy=yes). */
    private synchronized MessageReaderWriter connect() throws Exception {
        if (link == null) {
            String host = act ? Constants.actLcaServerHost : Constants.durationLcaServerHost;
            int port = act ? Constants.actLcaServerPort : Constants.durationLcaServerPort;
            Socket s;
            if (Constants.useSocksProxy.equalsIgnoreCase("yes")) {
                s = new Socket(new Proxy(Proxy.Type.SOCKS,
                        new InetSocketAddress(Constants.socksProxyHost, Constants.socksProxyPort)));
            } else {
                s = new Socket();
            }
            s.connect(new InetSocketAddress(host, port));
            // socket and link are always set together, and reset clears both.
            socket = s;
            link = new MessageReaderWriter(s);
            Logger.log(6, "MessageQueue.connect()", name + ", connected to " + host + ":" + port);
            // Wakes the reader thread waiting for a link.
            notifyAll();
        }
        return link;
    }

    /** Drops the link old, unless another link has replaced it already. */
    private synchronized void drop(MessageReaderWriter old) {
        if (link == old) {
            reset();
        }
    }

    /** Hands one line read on the link to the waiting request or to processAsyncResponse. */
    private void receive(String line) {
        // 40 is the 8-character id plus the 32-digit digest. The XML may be empty, but the
        // substrings below never fail.
        if (line.length() < 40) {
            Logger.log(4, "MessageQueue.receive()", name + ", malformed message dropped : " + line);
            return;
        }
        String id = line.substring(0, 8);
        String xml = line.substring(8, line.length() - 32);
        String digest = line.substring(line.length() - 32);
        // The bound key is read once, so setSecretKey clearing it during the check does not change
        // the result.
        String key = boundKey;
        if (!digest.equals(DigestUtil.sign(id, xml, secretKey))
                && (key == null || !digest.equals(DigestUtil.sign(id, xml, key)))) {
            Logger.log(4, "MessageQueue.receive()", name + ", wrong digest, message " + id + " dropped");
            return;
        }
        // The entry is removed, not just read, so a late second answer with the same id goes to
        // processAsyncResponse.
        ResponseMessage msg = (ResponseMessage) CollectingTask.getSyncRequests().remove(id);
        if (msg != null) {
            // The answer is set and notified under the message's lock, so a waiter checking under
            // that lock cannot miss it.
            synchronized (msg) {
                msg.setResponse(xml);
                msg.notifyAll();
            }
        } else {
            try {
                // This runs on the reader thread, and no further line is read until it returns.
                DirectKit.processAsyncResponse(act, id, xml);
            } catch (Exception e) {
                Logger.log(4, "MessageQueue.receive()", name + ", message " + id + " : " + e.toString(), e);
            }
        }
    }

    /** Timer task: a systest while the link is open; the link is dropped when it fails. */
    private void systest() {
        // This only skips a closed link. The link can still drop before sendSystest runs.
        synchronized (this) {
            if (link == null) {
                return;
            }
        }
        try {
            // sendSystest drops the link itself when no answer came (-1).
            DirectKit.sendSystest(act);
        } catch (Exception e) {
            Logger.log(4, "MessageQueue.systest()", name + ", " + e.toString(), e);
            // A failed systest drops the link. The next send opens a new one.
            reset();
        }
    }
}
