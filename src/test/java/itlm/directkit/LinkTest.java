package itlm.directkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import directlca.DirectLcaStandIn;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The two links to DirectLCA (MessageQueue), against the stand-in: requests and systests. */
public class LinkTest {

    // sendXmlRequestAndWait waits without timeout: a lost answer fails the test instead of hanging.
    @Rule
    public Timeout timeout = Timeout.seconds(10);

    static DirectLcaStandIn standIn;
    static String pages;

    @BeforeClass
    public static void settings() throws Exception {
        standIn = KitSettings.standIn(Map.of());
        // Tests compare only up to the query, because the s= value after it is produced by the kit
        // and not known in advance.
        pages = "http://127.0.0.1:" + standIn.getHttpPort();
    }

    @AfterClass
    public static void stop() {
        standIn.stop();
    }

    @Test
    public void actLinkAnswersRequests() throws Exception {
        String url = DirectKit.getAuthenticationUrl("store1", "sess1", "http://shop/back");
        // The URL is passed as the assertion message, so a failure shows the whole address that
        // was built.
        assertTrue(url, url.startsWith(pages + "/auth?s="));

        Store[] stores = DirectKit.getStoreList("merchant");
        assertEquals(2, stores.length);
        assertArrayEquals(new String[] { "merchant-1", "Store merchant-1", "http://www.example.com/merchant-1" },
                new String[] { stores[0].getStoreId(), stores[0].getStoreName(), stores[0].getStoreUrl() });
        assertEquals("merchant-2", stores[1].getStoreId());
    }

    @Test
    public void durationLinkAnswersRequests() throws Exception {
        String id = DirectKit.newId();
        String url = DirectKit.getInitUrl("merchant", id, "svc1", "Chat", "http://shop/back", null, null);
        assertTrue(url, url.startsWith(pages + "/kronos?s="));
        // The query tail is fixed: ID, serviceCode, serviceName, then url form-encoded, so ":"
        // becomes %3A and "/" becomes %2F. Because url ends the string, the two null arguments add
        // no parameters.
        assertTrue(url, url.endsWith("&ID=" + id + "&serviceCode=svc1&serviceName=Chat&url=http%3A%2F%2Fshop%2Fback"));
    }

    @Test
    public void systestRoundTripOnBothLinks() throws Exception {
        // true selects the act link and false the duration link. The epoch each returns must lie
        // between the local clock read before and after the call.
        for (boolean act : new boolean[] { true, false }) {
            long before = System.currentTimeMillis();
            long epoch = DirectKit.sendSystest(act);
            assertTrue("act=" + act + " epoch " + epoch, before <= epoch && epoch <= System.currentTimeMillis());
        }
    }
}
