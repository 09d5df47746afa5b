/*
 * DirectLCA stand-in.
 *
 * DirectLCA is the sign-in and billing platform that the kit talks to; it cannot be had here.
 * This is a plain stand-in for it, written from the kit's own calls only (the build*Request
 * methods of DirectKit, getResponse and processAsyncResponse, MessageParser), for running and
 * testing the kit on this machine. It is not DirectLCA.
 *
 * - It listens on the act and duration ports. Each line is <8-digit id><xml><md5 hex of
 *   id + xml + the link's secret key>; a line with a wrong digest is dropped unanswered. Every
 *   request is answered, with the request's id, from the request's own values.
 * - It serves the shopper's pages over HTTP (/auth, /da, /dara, /kronos, with s=<token>). A page
 *   shows a form; its submit (POST, or GET with the same parameters) sends the done/start/stop
 *   message on the link and redirects (302) to the back URL of the request.
 * - Sign-in: any non-empty login and password. Billing (DA, DARA, DD, Kronos start) is refused
 *   unless a test calls setPaid(true).
 *
 * Run: java stubs/directlca/DirectLcaStandIn.java stubs/directlca.properties
 */
package directlca;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;

public class DirectLcaStandIn {

    // DirectLCA codes of the kit's ErrorDescriptions that the stand-in answers with.
    /** Failed sign-in, or a user id that never signed in. */
    static final String INVALID_USER = "2093";
    /** Refused: billing while not paid, a cancel of an unknown refDA, a key renewal for another login. */
    static final String REFUSED = "2091";
    static final String INVALID_LCA_SESSION = "2095";
    static final String INVALID_IP = "2082";
    static final String INVALID_STORE = "2102";

    private static volatile boolean paid = false;

    private final String host;
    private final Link act;
    private final Link duration;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    /** Ids of the stand-in's own messages, apart from the kit's ids (which count from 1). */
    private final AtomicInteger sequence = new AtomicInteger(50000000);
    /** Pages not yet submitted, key: token; the request's attributes plus "page" and "url". */
    private final Map<String, Map<String, String>> pages = new ConcurrentHashMap<>();
    /** Signed-in shoppers, key: lcaSessionId; values login and profilType. */
    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    private final Set<String> logins = ConcurrentHashMap.newKeySet();
    /** Authorisations granted and not cancelled: refDA -> storeId. */
    private final Map<String, String> authorisations = new ConcurrentHashMap<>();

    /** Billing answers refused (not paid) until a test's own call sets paid. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** Starts listening on the act, duration and HTTP ports of the settings; port 0 means any free port. */
    public static DirectLcaStandIn start(Properties settings) throws IOException {
        return new DirectLcaStandIn(settings);
    }

    private DirectLcaStandIn(Properties settings) throws IOException {
        host = settings.getProperty("Host", "127.0.0.1");
        act = new Link("act", Integer.parseInt(settings.getProperty("ActPort", "0")),
                settings.getProperty("A_SecretKey"), settings.getProperty("A_KeyMasterLogin"));
        duration = new Link("duration", Integer.parseInt(settings.getProperty("DurationPort", "0")),
                settings.getProperty("D_SecretKey"), settings.getProperty("D_KeyMasterLogin"));
        http = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(settings.getProperty("HttpPort", "0"))), 0);
        http.createContext("/", exchange -> {
            try {
                page(exchange);
            } catch (RuntimeException e) {
                log("page " + exchange.getRequestURI() + ": " + e);
                reply(exchange, 500, e.toString());
            }
        });
        http.start();
        log("act port " + getActPort() + ", duration port " + getDurationPort() + ", http port " + getHttpPort());
    }

    public void stop() {
        act.close();
        duration.close();
        http.stop(0);
    }

    public int getActPort() {
        return act.server.getLocalPort();
    }

    public int getDurationPort() {
        return duration.server.getLocalPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/directlca.properties")) {
            settings.load(in);
        }
        start(settings);
        Thread.currentThread().join();
    }

    /** One link (act or duration): a listening socket; the last connection the kit made is the one written to. */
    private class Link {
        final String name;
        final String masterLogin;
        final ServerSocket server;
        private String key;
        /** Key given by renewSecretKeyResponse, used once the change is done. */
        private String newKey;
        /** A change to a new key was done since the last saveNewKeyRequest. */
        private boolean changed;
        private Socket socket;
        private Writer out;

        Link(String name, int port, String key, String masterLogin) throws IOException {
            this.name = name;
            this.key = key;
            this.masterLogin = masterLogin;
            server = new ServerSocket(port, 50, InetAddress.getByName(host));
            daemon(this::accept, "DirectLCA " + name);
        }

        void accept() {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> read(s), "DirectLCA " + name + " reader");
                } catch (IOException e) {
                    if (!server.isClosed()) log(name + " accept: " + e);
                }
            }
        }

        void read(Socket s) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                synchronized (this) {
                    socket = s;
                    out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                }
                String line;
                while ((line = in.readLine()) != null) {
                    received(line);
                }
            } catch (IOException e) {
                log(name + " connection: " + e);
            }
            synchronized (this) {
                if (socket == s) {
                    socket = null;
                    out = null;
                }
            }
            close(s);
        }

        void received(String line) {
            log(name + " <- " + line);
            if (line.length() < 40) {
                log(name + " refused: not a message");
                return;
            }
            String id = line.substring(0, 8);
            String xml = line.substring(8, line.length() - 32);
            String digest = line.substring(line.length() - 32);
            synchronized (this) {
                if (!sign(id, xml, key).equals(digest)) {
                    log(name + " refused: wrong digest");
                    return;
                }
            }
            Element request = parse(xml);
            if (request == null) {
                log(name + " refused: not XML");
                return;
            }
            answer(this, id, request);
        }

        synchronized void send(String id, String xml) {
            if (out == null) {
                log(name + " not connected, dropped " + xml);
                return;
            }
            String line = id + xml + sign(id, xml, key);
            try {
                out.write(line + "\n");
                out.flush();
                log(name + " -> " + line);
            } catch (IOException e) {
                log(name + " send: " + e + ", dropped " + xml);
            }
        }

        /**
         * After changeToNewKeyResponse: shutdown is sent (still with the old key), then the new key
         * is used. The short pause lets the kit reach its wait for the shutdown first.
         */
        void changeKey() {
            daemon(() -> {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (this) {
                    send(nextId(), xml("shutdown", values(), null));
                    key = newKey;
                    newKey = null;
                    changed = true;
                }
            }, "DirectLCA " + name + " key change");
        }

        synchronized void close() {
            try {
                server.close();
            } catch (IOException e) {
                log(name + " close: " + e);
            }
            close(socket);
        }

        private void close(Socket s) {
            try {
                if (s != null) s.close();
            } catch (IOException e) {
                log(name + " close: " + e);
            }
        }
    }

    /** Answers one request of the kit, read on link, with the request's id. */
    private void answer(Link link, String id, Element request) {
        Map<String, String> r = new LinkedHashMap<>();
        NamedNodeMap attributes = request.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            r.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        String answer;
        switch (request.getTagName()) {
        case "authenticationRequest":
            answer = xml("authenticationResponse", values("sessionTrackingId", r.get("sessionTrackingId"),
                    "authUrl", newPage("auth", r)), null);
            break;
        case "enhancedProfilRequest":
            answer = enhancedProfil(r);
            break;
        case "daRequest":
            answer = "true".equals(r.get("cancelDa")) ? cancel(r) : xml("daResponse", values("storeId", r.get("storeId"),
                    "sessionTrackingId", r.get("sessionTrackingId"), "lcaSessionId", r.get("lcaSessionId"),
                    "daUrl", newPage("da", r)), null);
            break;
        case "daraRequest":
            answer = xml("daraResponse", values("storeId", r.get("storeId"), "sessionTrackingId", r.get("sessionTrackingId"),
                    "lcaSessionId", r.get("lcaSessionId"), "subId", r.get("subId"), "daraUrl", newPage("dara", r)), null);
            break;
        case "ddRequest":
            answer = xml("ddDone", values("storeId", r.get("storeId"), "daReqRef", r.get("daReqRef"), "ddRef", r.get("ddRef"),
                    "invoiceNumber", r.get("invoiceNumber"), "errorCode", paid ? "0" : REFUSED,
                    "ddTotalAmount", paid ? r.get("invoiceAmount") : null), null);
            break;
        case "initUrlRequest":
            answer = xml("initUrlResponse", values("id", r.get("id"), "url", newPage("kronos", r)), null);
            break;
        case "storeListRequest":
            answer = storeList(r);
            break;
        case "userStoreIdListRequest":
            answer = userStoreIdList(r);
            break;
        case "identIpAddrEnabledRequest":
            answer = identIpAddrEnabled(r);
            break;
        case "systest":
            answer = xml("acksystest", values("epoch", r.get("epoch")), null);
            break;
        case "renewSecretKeyRequest":
            synchronized (link) {
                if (link.masterLogin.equals(r.get("login"))) {
                    link.newKey = token(8);
                    answer = xml("renewSecretKeyResponse", values("errorCode", "0", "secretKey", link.newKey), null);
                } else {
                    answer = xml("renewSecretKeyResponse", values("errorCode", REFUSED), null);
                }
            }
            break;
        case "changeToNewKeyRequest":
            synchronized (link) {
                boolean renewed = link.newKey != null;
                link.send(id, xml("changeToNewKeyResponse", values("errorCode", renewed ? "0" : REFUSED), null));
                if (renewed) link.changeKey();
            }
            return;
        case "saveNewKeyRequest":
            synchronized (link) {
                answer = xml("saveNewKeyResponse", values("saveDoneForDirectLCA", String.valueOf(link.changed)), null);
                link.changed = false;
            }
            break;
        case "stop":
            // The merchant stopped a Kronos session (DirectKit.stop); nothing is answered.
            log("Kronos session " + r.get("id") + " stopped by the kit, cause " + r.get("cause"));
            return;
        case "ackstart":
        case "acksystest":
            return;
        default:
            log(link.name + ": unknown request " + request.getTagName());
            return;
        }
        link.send(id, answer);
    }

    /** Answer to enhancedProfilRequest: the full profile of the shopper signed in under lcaSessionId. */
    private String enhancedProfil(Map<String, String> r) {
        Map<String, String> session = sessions.get(String.valueOf(r.get("lcaSessionId")));
        Map<String, String> done = values("sessionTrackingId", r.get("sessionTrackingId"), "storeId", r.get("storeId"));
        if (session == null) {
            done.put("errorCode", INVALID_LCA_SESSION);
        } else {
            done.putAll(values("errorCode", "0", "lcaSessionId", r.get("lcaSessionId"), "login", session.get("login"),
                    "profilType", session.get("profilType"), "enhancedProfil", "true"));
            done.putAll(profile(session.get("login"), true, "merchant".equals(session.get("profilType"))));
        }
        return xml("authenticationDone", done, null);
    }

    /** Answer to a cancelling daRequest: granted for a refDA given to that store and not yet cancelled. */
    private String cancel(Map<String, String> r) {
        String refDa = r.get("refDA");
        boolean known = refDa != null && authorisations.remove(refDa, r.get("storeId"));
        return xml("daDone", values("storeId", r.get("storeId"), "refDA", refDa, "cancelDa", "true",
                "errorCode", known ? "0" : REFUSED), null);
    }

    /** The stores of a merchant: two, with ids made from the merchant id. */
    private static String[] storeIds(String merchantId) {
        return new String[] { merchantId + "-1", merchantId + "-2" };
    }

    private String storeList(Map<String, String> r) {
        String merchantId = r.get("storeId");
        if (merchantId == null || merchantId.isEmpty()) {
            return xml("storeListResponse", values("errorCode", INVALID_STORE), null);
        }
        StringBuilder stores = new StringBuilder();
        for (String storeId : storeIds(merchantId)) {
            stores.append(xml("store", values("storeId", storeId, "storeName", "Store " + storeId,
                    "storeUrl", "http://www.example.com/" + URLEncoder.encode(storeId, StandardCharsets.UTF_8),
                    "storeDescription", "Store " + storeId + " of merchant " + merchantId), null));
        }
        return xml("storeListResponse", values("storeId", merchantId), stores.toString());
    }

    /** The store ids of a user who signed in (userId is the login): the stores of the merchant. */
    private String userStoreIdList(Map<String, String> r) {
        Map<String, String> answer = values("storeId", r.get("storeId"), "sessionTrackingId", r.get("sessionTrackingId"),
                "userId", r.get("userId"));
        String lcaSessionId = r.get("lcaSessionId");
        if (lcaSessionId != null && !sessions.containsKey(lcaSessionId)) {
            answer.put("errorCode", INVALID_LCA_SESSION);
            return xml("userStoreIdListResponse", answer, null);
        }
        if (!logins.contains(r.get("userId"))) {
            answer.put("errorCode", INVALID_USER);
            return xml("userStoreIdListResponse", answer, null);
        }
        StringBuilder ids = new StringBuilder();
        for (String storeId : storeIds(r.get("storeId"))) {
            ids.append(xml("userStoreId", values("value", storeId), null));
        }
        return xml("userStoreIdListResponse", answer, ids.toString());
    }

    /** Identification by IP address is enabled for the addresses of this machine's networks (loopback, private). */
    private String identIpAddrEnabled(Map<String, String> r) {
        Map<String, String> answer = values("storeId", r.get("storeId"), "sessionTrackingId", r.get("sessionTrackingId"),
                "ipAddr", r.get("ipAddr"));
        String ip = String.valueOf(r.get("ipAddr"));
        boolean valid = ip.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        for (String part : ip.split("\\.")) {
            valid = valid && Integer.parseInt(part) <= 255;
        }
        if (!valid) {
            answer.put("errorCode", INVALID_IP);
        } else {
            try {
                InetAddress address = InetAddress.getByName(ip);
                answer.put("response", String.valueOf(address.isLoopbackAddress() || address.isSiteLocalAddress()));
            } catch (IOException e) {
                answer.put("errorCode", INVALID_IP);
            }
        }
        return xml("identIpAddrEnabledResponse", answer, null);
    }

    /** A shopper's page for a request: its URL, with a token of its own. */
    private String newPage(String kind, Map<String, String> request) {
        String token = token(12);
        String url = "http://" + host + ":" + getHttpPort() + "/" + kind + "?s=" + token;
        Map<String, String> page = new LinkedHashMap<>(request);
        page.put("page", kind);
        page.put("url", url);
        pages.put(token, page);
        return url;
    }

    /** Serves a page: the form, or its submit (any of the page's fields given), then the redirect. */
    private void page(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String kind = exchange.getRequestURI().getPath().substring(1);
        String token = params.get("s");
        Map<String, String> page = token == null ? null : pages.get(token);
        if (page == null || !kind.equals(page.get("page"))) {
            reply(exchange, 404, "Unknown or already used page");
            return;
        }
        boolean submit = kind.equals("auth") ? params.containsKey("login") || params.containsKey("password")
                : params.containsKey("confirm");
        if (!submit) {
            reply(exchange, 200, form(kind, token, page));
            return;
        }
        pages.remove(token);
        String back;
        switch (kind) {
        case "auth":
            back = signIn(page, params.get("login"), params.get("password"));
            break;
        case "da":
            back = authorise(page);
            break;
        case "dara":
            back = subscribe(page);
            break;
        default:
            back = startKronos(page);
            break;
        }
        exchange.getResponseHeaders().set("Location", back);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private String form(String kind, String token, Map<String, String> page) {
        String title;
        String fields = "";
        switch (kind) {
        case "auth":
            title = "Sign in" + (page.get("storeId") == null ? "" : " for " + page.get("storeId"));
            fields = "<p>Login <input name=\"login\"></p><p>Password <input type=\"password\" name=\"password\"></p>";
            break;
        case "da":
            title = "Pay " + page.get("amount") + " " + page.get("currency") + " to " + page.get("storeId");
            break;
        case "dara":
            title = "Subscribe to " + page.get("subId") + " of " + page.get("storeId");
            break;
        default:
            title = "Paid session " + page.get("serviceName") + " (" + page.get("serviceCode") + ")";
            break;
        }
        title = escape(title);
        return "<html><head><title>DirectLCA stand-in</title></head><body><h1>" + title + "</h1>"
                + "<form method=\"post\" action=\"/" + kind + "\"><input type=\"hidden\" name=\"s\" value=\"" + token + "\">"
                + fields + "<p><input type=\"submit\" name=\"confirm\" value=\"OK\"></p></form></body></html>";
    }

    /** Submit of the sign-in page: authenticationDone on the act link. */
    private String signIn(Map<String, String> page, String login, String password) {
        Map<String, String> done = values("sessionTrackingId", page.get("sessionTrackingId"), "storeId", page.get("storeId"));
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
            done.put("errorCode", INVALID_USER);
        } else {
            String lcaSessionId = token(12);
            boolean enhanced = "true".equals(page.get("profilEnhanced"));
            done.putAll(values("errorCode", "0", "lcaSessionId", lcaSessionId, "login", login,
                    "profilType", page.get("profilType"), "enhancedProfil", String.valueOf(enhanced)));
            done.putAll(profile(login, enhanced, "merchant".equals(page.get("profilType"))));
            sessions.put(lcaSessionId, values("login", login, "profilType", page.get("profilType")));
            logins.add(login);
        }
        act.send(nextId(), xml("authenticationDone", done, null));
        return page.get("backUrl");
    }

    /**
     * The profile of a login (attribute names as MessageParser reads them): names and e-mail from
     * the login, the rest (enhanced profile only) from its digest.
     */
    private static Map<String, String> profile(String login, boolean enhanced, boolean merchant) {
        String localPart = login.contains("@") ? login.substring(0, login.indexOf('@')) : login;
        String[] names = localPart.split("[._ -]+");
        String last = names.length == 0 ? localPart : names[names.length - 1];
        Map<String, String> p = values("firstName", capitalise(names.length == 0 ? localPart : names[0]),
                "lastName", last.toUpperCase(), "emailAddress", login.contains("@") ? login : login + "@example.com",
                "userRight", merchant ? "merchant" : "client");
        if (enhanced) {
            String digits = new BigInteger(1, md5(login)).toString().substring(0, 14);
            String street = (Integer.parseInt(digits.substring(0, 2)) + 1) + " rue " + capitalise(last);
            String postalCode = "750" + digits.substring(2, 4);
            p.putAll(values("deliveryAddress1", street, "deliveryPostalCode", postalCode, "deliveryTown", "Paris",
                    "billingAddress1", street, "billingPostalCode", postalCode, "billingTown", "Paris",
                    "billingCountryCode", "FR", "deliveryCountryCode", "FR", "ableToModifyDeliveryAddress", "true",
                    "identifiedByIpAddr", "false",
                    "phoneNumber", "01" + digits.substring(4, 12)));
            if (merchant) {
                p.putAll(values("companyName", capitalise(last) + " SARL", "companyVatNumber", "FR" + digits.substring(0, 11),
                        "companySiretNumber", digits, "companyTcproAccount", digits.substring(7), "companyBillingPeriod", "monthly",
                        "companyPaymentCondition", "30 days"));
            }
        }
        return p;
    }

    /** Submit of the payment page: daDone on the act link, granted only when paid. */
    private String authorise(Map<String, String> page) {
        Map<String, String> done = values("daUrl", page.get("url"), "storeId", page.get("storeId"),
                "sessionTrackingId", page.get("sessionTrackingId"), "orderNumber", page.get("orderNumber"), "cancelDa", "false");
        if (paid) {
            String refDa = "DA" + token(6);
            authorisations.put(refDa, page.get("storeId"));
            done.putAll(values("errorCode", "0", "refDA", refDa, "daAmount", page.get("amount")));
        } else {
            done.put("errorCode", REFUSED);
        }
        act.send(nextId(), xml("daDone", done, null));
        return page.get("backUrl");
    }

    /** Submit of the subscription page: daraDone on the act link, allowed only when paid. */
    private String subscribe(Map<String, String> page) {
        act.send(nextId(), xml("daraDone", values("daraUrl", page.get("url"), "storeId", page.get("storeId"),
                "sessionTrackingId", page.get("sessionTrackingId"), "subId", page.get("subId"),
                "errorCode", paid ? "0" : REFUSED), null));
        return page.get("backUrl");
    }

    /**
     * Submit of the Kronos page, on the duration link: start when paid (back to backUrl),
     * otherwise stop with the refusal as cause (back to errorUrl, or backUrl without one).
     */
    private String startKronos(Map<String, String> page) {
        if (paid) {
            duration.send(nextId(), xml("start", values("id", page.get("id")), null));
            return page.get("backUrl");
        }
        duration.send(nextId(), xml("stop", values("id", page.get("id"), "cause", REFUSED), null));
        return page.get("errorUrl") != null ? page.get("errorUrl") : page.get("backUrl");
    }

    // ----- helpers

    /** n random bytes in hex. */
    private String token(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private String nextId() {
        return String.format("%08d", sequence.incrementAndGet());
    }

    /** Attribute name/value pairs, in order; a null value leaves the attribute out. */
    private static Map<String, String> values(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** One element on one line: its attributes, then its children's XML if any. */
    private static String xml(String name, Map<String, String> attributes, String children) {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        if (children == null || children.isEmpty()) return sb.append("/>").toString();
        return sb.append('>').append(children).append("</").append(name).append('>').toString();
    }

    private static Element parse(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static Map<String, String> query(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The digest of a line: lowercase hex MD5 of the UTF-8 of id + xml + key. */
    static String sign(String id, String xml, String key) {
        return hex(md5((id + xml + key).getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String capitalise(String s) {
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }

    private static void daemon(Runnable body, String name) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    private static void log(String message) {
        System.out.println("[DirectLCA stand-in] " + message);
    }
}
