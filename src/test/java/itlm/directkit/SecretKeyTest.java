/*
 * Renews the secret key of each link against a DirectLcaStandIn, then reads directkit.properties
 * back to check what was saved. The file must hold, under the A_ and D_ prefixes, a key of 16 hex
 * digits for each link (the two keys differ), an update time no earlier than the test start, and
 * the act master login. Calls on both links afterwards show the new keys are in use. The second
 * test checks which logins may ask for a renewal.
 */
package itlm.directkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import directlca.DirectLcaStandIn;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Renewal of the secret keys of both links with the DirectLCA stand-in. */
public class SecretKeyTest {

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
    public void renewedKeysAreSavedAndUsed() throws Exception {
        long start = System.currentTimeMillis();
        // The very first call of the kit: the master logins are not read yet.
        assertEquals(0, DirectKit.renewSecretKey("actMaster"));
        assertEquals(0, DirectKit.renewSecretKey("durationMaster"));

        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(new File(KitSettings.folder, "directkit.properties"))) {
            saved.load(in);
        }
        assertTrue(saved.getProperty("A_SecretKey").matches("[0-9a-f]{16}"));
        assertTrue(saved.getProperty("D_SecretKey").matches("[0-9a-f]{16}"));
        assertNotEquals(saved.getProperty("A_SecretKey"), saved.getProperty("D_SecretKey"));
        // start is read before the first renewal, so each saved timestamp must be at least that
        // value.
        assertTrue(Long.parseLong(saved.getProperty("A_DirectKitLastKeyUpdate")) >= start);
        assertTrue(Long.parseLong(saved.getProperty("D_DirectKitLastKeyUpdate")) >= start);
        assertEquals("actMaster", saved.getProperty("A_KeyMasterLogin"));

        // Both links go on with the new keys.
        assertEquals("merchantA-1", DirectKit.getStoreList("merchantA")[0].getStoreId());
        String id = DirectKit.newId();
        assertTrue(DirectKit.getInitUrl("m", id, "svc", "Service", "http://shop/back", null, null).contains("&ID=" + id));
    }

    @Test
    public void onlyTheMasterLoginsAreRenewed() throws Exception {
        try {
            // A blank login counts as missing and raises NullParameterException. Any login other
            // than the two master logins is invalid.
            DirectKit.renewSecretKey(" ");
            fail();
        } catch (NullParameterException expected) {
        }
        try {
            DirectKit.renewSecretKey("someoneElse");
            fail();
        } catch (InvalidParameterException expected) {
        }
    }
}
