package itlm.directkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import directlca.DirectLcaStandIn;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Store information (store list, a user's stores, identification by IP address) with the DirectLCA stand-in. */
public class StoreInformationTest {

    private static DirectLcaStandIn standIn;

    @BeforeClass
    public static void settings() throws Exception {
        standIn = KitSettings.standIn(Map.of());
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    @Test
    public void storeInformationOfAMerchantAndAShopper() throws Exception {
        Store[] stores = DirectKit.getStoreList("merchantA");
        assertEquals(2, stores.length);
        assertEquals("merchantA-2", stores[1].getStoreId());
        assertEquals("Store merchantA-2", stores[1].getStoreName());
        assertEquals("http://www.example.com/merchantA-2", stores[1].getStoreUrl());
        assertEquals("Store merchantA-2 of merchant merchantA", stores[1].getStoreDescription());

        String url = DirectKit.getAuthenticationUrl("store1", "sess1", "http://back");
        KitSettings.shopper(url, "&login=jean.dupont&password=x");
        DirectKit.waitForAuthenticationResponse("store1", "sess1");
        assertArrayEquals(new String[] { "store1-1", "store1-2" }, DirectKit.getUserStoreIdList("store1", "sess1", "jean.dupont"));

        assertTrue(DirectKit.isIdentIpAddrEnabled("store1", "sess1", "127.0.0.1"));
        assertFalse(DirectKit.isIdentIpAddrEnabled("store1", "sess1", "8.8.8.8"));
    }

    @Test
    public void errorsOfDirectLca() throws Exception {
        // A user id that never signed in: DirectLCA's 2093.
        KitSettings.shopper(DirectKit.getAuthenticationUrl("store1", "sess2", "http://back"), "&login=marie&password=x");
        DirectKit.waitForAuthenticationResponse("store1", "sess2");
        try {
            DirectKit.getUserStoreIdList("store1", "sess2", "nobody");
            fail();
        } catch (InvalidParameterException expected) {
        }
        // A session whose shopper has not signed in yet: DirectLCA's 2095.
        DirectKit.getAuthenticationUrl("store1", "sess3", "http://back");
        try {
            DirectKit.getUserStoreIdList("store1", "sess3", "marie");
            fail();
        } catch (InvalidParameterException expected) {
        }
        // A wrong IP address: DirectLCA's 2082.
        try {
            DirectKit.isIdentIpAddrEnabled("store1", "sess2", "300.1.2.3");
            fail();
        } catch (ServiceNotAvailableException expected) {
        }
    }

    @Test
    public void demoStoreAnswersInsideTheKit() throws Exception {
        // The kit answers the demo store itself: one store "kitTestStoreId" and only the user
        // "demo".
        String demo = DemoGateway.DEMO_STORE_ID;
        Store[] stores = DirectKit.getStoreList(demo);
        assertEquals(1, stores.length);
        assertEquals("kitTestStoreId", stores[0].getStoreId());
        // Asking for an authentication URL is enough to open the demo session; no sign-in page is
        // submitted.
        DirectKit.getAuthenticationUrl(demo, "demoSession", "http://back");
        assertArrayEquals(new String[] { "kitTestStoreId" }, DirectKit.getUserStoreIdList(demo, "demoSession", "demo"));
        try {
            DirectKit.getUserStoreIdList(demo, "demoSession", "nobody");
            fail();
        } catch (InvalidParameterException expected) {
        }
        assertTrue(DirectKit.isIdentIpAddrEnabled(demo, "demoSession", "8.8.8.8"));
    }
}
