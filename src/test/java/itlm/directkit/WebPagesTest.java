/*
 * Serves the shop's servlets in an embedded Jetty server built from web.xml, writes
 * demo.properties for them, and walks the demo shop as a browser would, with the kit's own demo
 * store and no DirectLCA link. serve must run before page, because it installs the cookie manager
 * that page relies on and returns the base URL that the tests append servlet names to. page never
 * follows redirects, so the tests compare Location headers.
 */
package itlm.directkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import javax.xml.parsers.DocumentBuilderFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The demo shop served by Jetty as web.xml maps it, with the kit's demo store: all inside the kit. */
public class WebPagesTest {

    static String shop;

    @BeforeClass
    public static void settings() throws Exception {
        KitSettings.use(Map.of());
        // No changes, so the shipped demo.properties keeps every value except host, port and store
        // id.
        shop = serve(DemoGateway.DEMO_STORE_ID, demo -> { });
    }

    @Test
    public void demoShopSellsAndInvoices() throws Exception {
        String demo = shop + "itlm.demo.Demo";
        assertTrue(page(demo, null).contains("<a href=\"/servlet/itlm.demo.Demo?authRequest=client\">Identifiez vous (base)</a>"));
        // the demo store identifies at once: straight back to the shop
        assertEquals(demo, page(demo + "?authRequest=client", null));
        assertTrue(page(demo, null).contains("&gt;&gt;&nbsp;Jean Dupont (jean.dupont@example.com)"));

        String back = page(demo, "itemDa0=true&itemDa2=true");
        assertTrue(back, back.startsWith(demo + "?refDA="));
        // Keeps the payment reference so that the order list and the invoice can be matched to
        // this order.
        String refDa = back.substring((demo + "?refDA=").length());
        // another shopper picks another item before this one comes back from the payment
        CookieHandler shopper = CookieHandler.getDefault();
        // A new default CookieManager acts as a second browser with its own session; restoring the
        // saved handler switches back to the first shopper.
        CookieHandler.setDefault(new CookieManager());
        page(demo, null);
        page(demo + "?authRequest=client", null);
        assertTrue(page(demo, "itemDa1=true").startsWith(demo + "?refDA="));
        CookieHandler.setDefault(shopper);
        String orders = page(demo, null);
        assertTrue(orders, orders.contains("Commande N&deg;Order0(" + refDa + ")"));
        // Three parts means the marker occurs twice, with text after the last one.
        assertEquals(3, orders.split(" en attente\\.\\.\\.").length);

        String admin = shop + "itlm.demo.Admin";
        assertTrue(page(admin, null).contains("<INPUT TYPE=CHECKBOX NAME=\"itemDd2\" value=\"true\">"));
        // 9.81 at 19.6 % and 29.63 at 5.5 %: 39.44 + VAT 1.92 + 1.63, shipping 10 % 4.30 + VAT 19.6 % 0.84
        String invoiced = page(admin, "daId=" + refDa + "&itemDd0=true&itemDd2=true");
        // 39.44 + 1.92 + 1.63 = 42.99; 10 % of that rounds to 4.30, its VAT is 0.84, and 42.99 +
        // 4.30 + 0.84 = 48.13.
        assertTrue(invoiced, invoiced.contains(" r&eacute;gl&eacute;e : 48.13 EUR"));
        assertEquals(3, page(demo, null).split(" factur&eacute;").length);

        assertTrue(page(demo + "?daraRequest=yes", null).startsWith(demo + "?"));
        assertTrue(page(demo, null).contains("Vous avez r&eacute;ussi &agrave; acc&eacute;der &agrave; l'abonnement testSub"));
    }

    /**
     * Serves the servlets at the paths web.xml maps them to, on a free loopback port, then writes the
     * shipped demo.properties with that port, the store id and the given changes into the home
     * folder: returns the servlets' base URL.
     */
    static String serve(String storeId, Consumer<Properties> changes) throws Exception {
        // HttpURLConnection keeps and sends cookies through CookieHandler.getDefault(), so a fresh
        // manager starts each class with no cookies left from an earlier one.
        CookieHandler.setDefault(new CookieManager());
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/webapp/WEB-INF/web.xml"));
        Map<String, String> classes = new HashMap<>();
        NodeList servlets = webXml.getElementsByTagName("servlet");
        for (int i = 0; i < servlets.getLength(); i++) {
            // Mappings name servlets, not classes, so the name-to-class map is built first.
            classes.put(text(servlets.item(i), "servlet-name"), text(servlets.item(i), "servlet-class"));
        }
        NodeList mappings = webXml.getElementsByTagName("servlet-mapping");
        for (int i = 0; i < mappings.getLength(); i++) {
            context.addServlet(classes.get(text(mappings.item(i), "servlet-name")), text(mappings.item(i), "url-pattern"));
        }
        // Port 0 binds any free loopback port; the real port is known only after start.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(context);
        server.start();
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();

        Properties demo = new Properties();
        try (FileInputStream in = new FileInputStream("demo.properties")) {
            demo.load(in);
        }
        demo.setProperty("MerchantHostName", "127.0.0.1");
        demo.setProperty("MerchantHTTPPort", "" + port);
        demo.setProperty("MerchantStoreId", storeId);
        // changes runs after the three fixed settings, so it can override or remove any of them.
        changes.accept(demo);
        // The result goes to KitSettings.folder; the shipped file in the working directory is left
        // unchanged.
        try (FileOutputStream out = new FileOutputStream(new File(KitSettings.folder, "demo.properties"))) {
            demo.store(out, null);
        }
        return "http://127.0.0.1:" + port + "/servlet/";
    }

    private static String text(Object element, String tag) {
        // Returns the trimmed text of the first descendant with that tag; a missing tag gives a
        // null item and so a NullPointerException.
        return ((Element) element).getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    /** GET (or POST of the form when given) with the browser's cookies: the redirect's Location, else the page. */
    static String page(String url, String form) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are reported, not followed, so a test can assert where the server sends the
        // shopper.
        page.setInstanceFollowRedirects(false);
        if (form != null) {
            // Writing a body makes HttpURLConnection send a POST; the form goes as ISO-8859-1
            // bytes.
            page.setDoOutput(true);
            page.getOutputStream().write(form.getBytes(StandardCharsets.ISO_8859_1));
        }
        // Only 302 counts as a redirect; for a status of 400 or more, getInputStream throws an
        // IOException.
        if (page.getResponseCode() == 302) {
            return page.getHeaderField("Location");
        }
        return new String(page.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }
}
