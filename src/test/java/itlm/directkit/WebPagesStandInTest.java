package itlm.directkit;

import static itlm.directkit.WebPagesTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import directlca.DirectLcaStandIn;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;

/** The pages served by Jetty against the DirectLCA stand-in, the shop with a store id of its own. */
public class WebPagesStandInTest {

    static String shop;

    @BeforeClass
    public static void settings() throws Exception {
        KitSettings.standIn(Map.of());
        // A shipping rate with a fraction, and no shipping VAT rate: the shop's own, 19.6 %.
        shop = WebPagesTest.serve("lcaTestStoreId", demo -> {
            demo.setProperty("ShippingRate", "12.5");
            demo.remove("ShippingVATRate");
        });
    }

    @Test
    public void shopShowsARefusedPaymentWithItsDescription() throws Exception {
        DirectLcaStandIn.setPaid(false);
        String demo = shop + "itlm.demo.Demo";
        page(demo, null);
        String signIn = page(demo + "?authRequest=client", null);
        assertEquals(demo, KitSettings.shopper(signIn, "&login=marie.curie&password=x"));
        assertTrue(page(demo, null).contains("<tr><td>login : </td><td>marie.curie"));

        // 9.81 * 1.196 + 29.63 * 1.055 = 42.99, shipping 12.5 % 5.37 + VAT 19.6 % 1.05
        String payment = page(demo, "itemDa0=true&itemDa2=true");
        assertTrue(page(payment, null).contains("Pay 49.41 EUR to lcaTestStoreId"));
        assertEquals(demo, KitSettings.shopper(payment, "&confirm=OK"));
        String refused = page(demo, null);
        assertTrue(refused, refused.contains("La demande d'autorisation de paiement n'a pas aboutie : code=2091\r\n"
                + "Ce code signifie : This store id cannot call this method"));
    }

    @Test
    public void kronosLinkOpensThePaidPage() throws Exception {
        DirectLcaStandIn.setPaid(true);
        String kronos = shop + "itlm.demo.Demo?kronos=yes";
        String start = page(kronos, null);
        assertTrue(start, start.contains("&serviceCode=lcaTestServiceCode&"));
        assertEquals(kronos, KitSettings.shopper(start, "&confirm=OK"));
        String paid = page(kronos, null);
        // The start message reaches the kit asynchronously on the duration link, so the page is
        // fetched again every 20 ms, at most 50 times, while it still asks the shopper to wait.
        for (int i = 0; i < 50 && paid.contains("veuillez patienter"); i++) {
            Thread.sleep(20);
            paid = page(kronos, null);
        }
        assertTrue(paid, paid.contains("Vous avez demand&eacute; cette page 1 fois."));
        assertEquals(shop + "itlm.demo.Demo", page(kronos + "&kronosStop=yes", null));
        assertTrue(page(kronos, null).contains("/kronos?"));
    }

    @Test
    public void isDirectKitWorkingShowsBothIdentities() throws Exception {
        String test = shop + "itlm.directkit.IsDirectKitWorking";
        long before = System.currentTimeMillis();
        // the demo store identifies at once: straight back to the page
        assertEquals(test, page(test + "?authRequest=directkit", null));
        // Reads the tracking cookie from the CookieManager that serve installed as the default
        // handler.
        String id = ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().stream()
                .filter(cookie -> cookie.getName().equals("IsItWorkingDkitCookie")).findFirst().get().getValue();
        // the tracking id is not the time of the first visit, which another client could guess
        long asTime = Long.parseLong(id.substring(3));
        // The part after the first three characters must parse as a number, yet it must fall
        // outside the time window of this visit.
        assertFalse(id, asTime >= before && asTime <= System.currentTimeMillis());
        String demoStore = page(test, null);
        assertTrue(demoStore.contains("<i>Jean Dupont (jean.dupont@example.com)</i>"));
        assertTrue(demoStore.contains("<a href=\"/servlet/itlm.directkit.IsDirectKitWorking?authRequest=directlca\">"));

        String signIn = page(test + "?authRequest=directlca", null);
        assertEquals(test, KitSettings.shopper(signIn, "&login=paul.martin&password=x"));
        assertTrue(page(test, null).contains("<tr><td>login : </td><td>paul.martin"));
    }
}
