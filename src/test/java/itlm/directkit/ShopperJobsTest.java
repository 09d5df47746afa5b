package itlm.directkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import directlca.DirectLcaStandIn;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.Timeout;

/**
 * The shopper's jobs through DirectKit against the DirectLCA stand-in: identification, payment
 * authorisation, subscription and invoicing; then the same four for the kit's demo store.
 */
public class ShopperJobsTest {

    private static final String STORE = "store1";
    private static final String DEMO = DemoGateway.DEMO_STORE_ID;
    /**
     * physicalItem is one of the item types addInvoiceItem accepts; invoiceRules shows that "book"
     * is refused.
     */
    private static final String PHYSICAL = "physicalItem";

    @Rule
    public Timeout timeout = Timeout.seconds(10);
    private static DirectLcaStandIn standIn;
    /**
     * Receives the daDone notifications. It is bound to port 0, so the system picks a free port,
     * which is then read back for the notify URL.
     */
    private static HttpServer merchant;
    /** Queries of the daDone notifications the merchant's server received. */
    private static final BlockingQueue<String> notified = new LinkedBlockingQueue<>();
    /** What the stand-in printed, among it the lines it received from the kit. */
    private static final ByteArrayOutputStream standInLog = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception {
        PrintStream console = System.out;
        // Each byte goes to the old console and to standInLog. synchronized keeps bytes written by
        // several threads in the same order in both.
        System.setOut(new PrintStream(new OutputStream() {
            public synchronized void write(int b) {
                console.write(b);
                standInLog.write(b);
            }
        }, true));
        merchant = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The raw query is queued before the empty 200 reply is sent; length -1 means no body.
        merchant.createContext("/notify", exchange -> {
            notified.add(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        merchant.start();
        // The DaDoneUrl_ key followed by the store id sets where notifications go. $errorCode,
        // $refDA, $sessionTrackingId and $daUrl are filled per outcome, as the notification
        // asserts in authorisationJob show.
        standIn = KitSettings.standIn(Map.of("DaDoneUrl_" + STORE, "http://127.0.0.1:" + merchant.getAddress().getPort()
                + "/notify?code=$errorCode&ref=$refDA&session=$sessionTrackingId&da=$daUrl"));
    }

    @AfterClass
    public static void stop() {
        standIn.stop();
        merchant.stop(0);
    }

    @Before
    public void unpaid() {
        // The paid flag is static in DirectLcaStandIn and shared by every test, so it is cleared
        // before each one.
        DirectLcaStandIn.setPaid(false);
    }

    /** The shopper signs in on the stand-in's page and is sent back; the merchant waits for the outcome. */
    private static void signIn(String session, String authUrl, String login, String password, String backUrl)
            throws Exception {
        // The login fields are appended to the auth URL, and the shopper must land on backUrl
        // before the kit is asked to wait for this session's outcome.
        assertEquals(backUrl, KitSettings.shopper(authUrl, "&login=" + login + "&password=" + password));
        DirectKit.waitForAuthenticationResponse(STORE, session);
    }

    /** The last request of the session that the stand-in received, without message id and digest. */
    private static String received(String session) {
        String found = null;
        for (String line : standInLog.toString().split("\\R")) {
            if (line.contains(" <- ") && line.contains("sessionTrackingId=\"" + session + "\"")) found = line;
        }
        // A fixed 12 characters are skipped from the arrow and the final 32 are dropped, leaving
        // the request XML. If no line matched, found is null and the test fails here.
        found = found.substring(found.indexOf(" <- ") + 12);
        return found.substring(0, found.length() - 32);
    }

    @Test
    public void identificationJob() throws Exception {
        // A plain authentication URL fills only the basic profile. Profile type 1 is this client
        // sign-in; the merchant sign-in in enhancedProfileAndMerchantProfile gives 2.
        signIn("id1", DirectKit.getAuthenticationUrl(STORE, "id1", "http://shop/back"), "jean.dupont", "pw", "http://shop/back");
        assertTrue(DirectKit.isIdentified(STORE, "id1"));
        assertEquals(1, DirectKit.getProfilType(STORE, "id1"));
        assertEquals("Jean", DirectKit.getFirstName(STORE, "id1"));
        assertEquals("DUPONT", DirectKit.getLastName(STORE, "id1"));
        assertEquals("jean.dupont@example.com", DirectKit.getEMailAddress(STORE, "id1"));
        assertEquals("jean.dupont", DirectKit.getUserId(STORE, "id1"));
        // Not enhanced: no address in the profile.
        assertNull(DirectKit.getDeliveryAddress1(STORE, "id1"));
        assertFalse(DirectKit.isAbleToModifyDeliveryAddress(STORE, "id1"));
        assertFalse(DirectKit.isIdentifiedByIpAddr(STORE, "id1"));
    }

    @Test
    public void authenticationVariantsSendTheirFlags() throws Exception {
        // These calls only have to send their requests. received then compares the logged XML,
        // whose attributes appear in alphabetical order, so the template fixes where the optional
        // login and password attributes go.
        DirectKit.getAuthenticationUrlEnhancedProfil(STORE, "v1", "http://b");
        DirectKit.getAuthenticationUrlTGP(STORE, "v2", "http://b");
        DirectKit.getAuthenticationUrlEnhancedProfilTGP(STORE, "v3", "http://b");
        DirectKit.getAuthenticationUrlWLP(STORE, "v4", "http://b", "http://idp", "idpKey");
        DirectKit.getAuthenticationUrlEnhancedProfilWLP(STORE, "v5", "http://b", "http://idp", "idpKey");
        DirectKit.getAuthenticationUrlForMerchant("v6", "http://b");
        String request = "<authenticationRequest backUrl=\"http://b\"%s profilEnhanced=\"%s\" profilType=\"client\""
                + " sessionTrackingId=\"%s\" storeId=\"store1\" withoutAuthForm=\"%s\"/>";
        String wlp = " login=\"http://idp\" password=\"idpKey\"";
        // The slots are the WLP attributes, profilEnhanced, the session and withoutAuthForm.
        // EnhancedProfil sets profilEnhanced to true, TGP sets withoutAuthForm to true, and WLP
        // sends its idp URL and key as login and password.
        assertEquals(String.format(request, "", "true", "v1", "false"), received("v1"));
        assertEquals(String.format(request, "", "false", "v2", "true"), received("v2"));
        assertEquals(String.format(request, "", "true", "v3", "true"), received("v3"));
        assertEquals(String.format(request, wlp, "false", "v4", "false"), received("v4"));
        assertEquals(String.format(request, wlp, "true", "v5", "false"), received("v5"));
        // A merchant signs in for no store: its two parameters are the session and the back URL.
        assertEquals("<authenticationRequest backUrl=\"http://b\" profilEnhanced=\"false\" profilType=\"merchant\""
                + " sessionTrackingId=\"v6\" withoutAuthForm=\"false\"/>", received("v6"));
    }

    @Test
    public void enhancedProfileAndMerchantProfile() throws Exception {
        String url = DirectKit.getAuthenticationUrlEnhancedProfil(STORE, "en1", "http://shop/back");
        signIn("en1", url, "marie.curie", "pw", "http://shop/back");
        // getEnhancedProfil returns 0 and sends its own request, after which the address and phone
        // getters have values.
        assertEquals(0, DirectKit.getEnhancedProfil(STORE, "en1"));
        // received gives the newest request for the session, so here it is the
        // enhancedProfilRequest and no longer the authentication request.
        assertTrue(received("en1").startsWith("<enhancedProfilRequest lcaSessionId=\""));
        assertEquals("25 rue Curie", DirectKit.getDeliveryAddress1(STORE, "en1"));
        assertEquals("75092", DirectKit.getPostalCodeDeliveryAddress(STORE, "en1"));
        assertEquals("0188382527", DirectKit.getPhoneNumber(STORE, "en1"));
        assertTrue(DirectKit.isAbleToModifyDeliveryAddress(STORE, "en1"));

        // The merchant sign-in carries no store id, yet its profile is read here through STORE.
        signIn("me1", DirectKit.getAuthenticationUrlForMerchant("me1", "http://shop/m"), "paul.martin", "pw", "http://shop/m");
        assertEquals(2, DirectKit.getProfilType(STORE, "me1"));
        assertEquals("merchant", DirectKit.getUserRight(STORE, "me1"));
    }

    @Test
    public void refusedSignInAndIdentificationErrors() throws Exception {
        // An empty password is refused: the session is not identified, the error is 2093, and
        // profile getters throw NoSuchProfilException.
        signIn("no1", DirectKit.getAuthenticationUrl(STORE, "no1", "http://shop/back"), "jean.dupont", "", "http://shop/back");
        assertFalse(DirectKit.isIdentified(STORE, "no1"));
        assertEquals(2093, DirectKit.getAuthenticationError(STORE, "no1"));
        assertThrows(NoSuchProfilException.class, () -> DirectKit.getFirstName(STORE, "no1"));
        // A blank store id raises InvalidStoreIdException here. A blank session id or a blank WLP
        // key raises NullParameterException instead.
        assertThrows(InvalidStoreIdException.class, () -> DirectKit.isIdentified(" ", "no1"));
        assertThrows(NullParameterException.class, () -> DirectKit.getAuthenticationUrl(STORE, "", "http://shop/back"));
        assertThrows(NullParameterException.class, () -> DirectKit.getAuthenticationUrlWLP(STORE, "no2", "http://b", "http://i", " "));
    }

    @Test
    public void authorisationJob() throws Exception {
        // Only with the paid flag set does this authorisation succeed.
        DirectLcaStandIn.setPaid(true);
        String daUrl = DirectKit.getAuthorisationUrlWithOrderNumber(STORE, "da1", 12.5, "EUR", "digitalCart", "http://shop/paid",
                "ORD-42");
        assertEquals("http://shop/paid", KitSettings.shopper(daUrl, "&confirm=OK"));
        DirectKit.waitForAuthorisationResponse(STORE, "da1", daUrl);
        assertTrue(DirectKit.isAuthorised(STORE, "da1", daUrl));
        assertEquals(0, DirectKit.getAuthorisationError(STORE, "da1", daUrl));
        assertEquals("ORD-42", DirectKit.getOrderNumber(STORE, daUrl));
        String refDa = DirectKit.getAuthorisationReference(STORE, "da1", daUrl);
        // refDA is DA followed by 12 hex digits.
        assertTrue(refDa, refDa.matches("DA[0-9a-f]{12}"));
        // daUrl appears raw in the query. notification skips notices queued for other sessions
        // first.
        assertEquals("code=0&ref=" + refDa + "&session=da1&da=" + daUrl, notification("da1"));
        assertEquals(0, DirectKit.cancelAuthorisation(STORE, refDa));
        // The first cancel returns 0; a second cancel of the same refDA returns 2091.
        assertEquals(2091, DirectKit.cancelAuthorisation(STORE, refDa));
        // A refused payment has no refDA: its placeholder is left empty.
        DirectLcaStandIn.setPaid(false);
        // No wait is made for this refused payment; only its notification is checked.
        String refused = DirectKit.getAuthorisationUrl(STORE, "da4", 42.5, "EUR", "digitalCart", "http://shop/paid");
        KitSettings.shopper(refused, "&confirm=OK");
        assertEquals("code=2091&ref=&session=da4&da=" + refused, notification("da4"));
    }

    /** The daDone notification of the session that the merchant's server received. */
    private static String notification(String session) throws InterruptedException {
        String query;
        // Each poll waits up to 5 seconds and notices for other sessions are thrown away. The "&"
        // after the session keeps da1 from also matching a longer id. If nothing arrives in time,
        // null is returned and the caller's assertEquals fails.
        do {
            query = notified.poll(5, TimeUnit.SECONDS);
        } while (query != null && !query.contains("&session=" + session + "&"));
        return query;
    }

    @Test
    public void refusedAuthorisationAndItsRules() throws Exception {
        // 19.999 is sent as 20.0 and " 1 rue Haute " is trimmed. The empty second address line is
        // left out, and physicalCart becomes typeOfGoods 1.
        String daUrl = DirectKit.getAuthorisationUrlWithOrderNumberWDA(STORE, "da2", 19.999, "EUR", "physicalCart",
                "http://shop/paid", "ORD-43", " 1 rue Haute ", "", "75001", "Paris", "FR");
        assertEquals("<daRequest amount=\"20.0\" backUrl=\"http://shop/paid\" cancelDa=\"false\" currency=\"EUR\""
                + " deliveryAddress1=\"1 rue Haute\" deliveryCountryCode=\"FR\" deliveryPostalCode=\"75001\""
                + " deliveryTown=\"Paris\" orderNumber=\"ORD-43\" sessionTrackingId=\"da2\" storeId=\"store1\""
                + " typeOfGoods=\"1\"/>", received("da2"));
        // The paid flag is false here, so the shopper returns to the shop but the authorisation is
        // refused.
        assertEquals("http://shop/paid", KitSettings.shopper(daUrl, "&confirm=OK"));
        DirectKit.waitForAuthorisationResponse(STORE, "da2", daUrl);
        assertFalse(DirectKit.isAuthorised(STORE, "da2", daUrl));
        assertEquals(2091, DirectKit.getAuthorisationError(STORE, "da2", daUrl));
        // A refused authorisation has no reference, so null is returned.
        assertNull(DirectKit.getAuthorisationReference(STORE, "da2", daUrl));
        // A daUrl is tied to its session and its store. A different session, a different store or
        // an unknown URL each raise their own exception.
        assertThrows(InvalidSessionTrackingIdException.class, () -> DirectKit.isAuthorised(STORE, "other", daUrl));
        assertThrows(InvalidStoreIdException.class, () -> DirectKit.isAuthorised("store2", "da2", daUrl));
        assertThrows(NoSuchAuthorisationRequestException.class, () -> DirectKit.isAuthorised(STORE, "da2", "http://unknown"));
        assertThrows(InvalidStoreIdException.class, () -> DirectKit.cancelAuthorisation("", "DA1"));
        // Amount (rounded to cents: 0.004 is 0), cart type, order number and address sizes.
        assertThrows(NullParameterException.class, da(" ", 10, "digitalCart"));
        // 1000000 is over the allowed amount.
        assertThrows(InvalidParameterException.class, da(STORE, 1000000, "digitalCart"));
        assertThrows(InvalidParameterException.class, da(STORE, 0.004, "digitalCart"));
        // Cart types are case-sensitive: DigitalCart counts as missing and not as invalid.
        assertThrows(NullParameterException.class, da(STORE, 10, "DigitalCart"));
        // An order number of 39 characters is too long.
        assertThrows(InvalidParameterException.class, () -> DirectKit.getAuthorisationUrlWithOrderNumber(STORE, "da3", 10, "EUR",
                "digitalCart", "http://b", "x".repeat(39)));
        // The country code FRA is refused, where FR is accepted.
        assertThrows(InvalidParameterException.class, () -> DirectKit.getAuthorisationUrlWithDeliveryAddress(STORE, "da3", 10,
                "EUR", "digitalCart", "http://b", "1 rue Haute", null, "75001", "Paris", "FRA"));
    }

    /**
     * Fixes session da3, EUR and the back URL, so each check varies only the store, the amount and
     * the cart type.
     */
    private static ThrowingRunnable da(String storeId, double amount, String cart) {
        return () -> DirectKit.getAuthorisationUrl(storeId, "da3", amount, "EUR", cart, "http://b");
    }

    @Test
    public void subscriptionJobAllowedThenRefused() throws Exception {
        DirectLcaStandIn.setPaid(true);
        // With the flag set the subscription is allowed with error 0; the refused case below gets
        // 2091.
        String daraUrl = DirectKit.getSubscriptionUrl(STORE, "su1", "gold", "http://shop/sub");
        assertEquals("http://shop/sub", KitSettings.shopper(daraUrl, "&confirm=OK"));
        DirectKit.waitForSubscriptionResponse(STORE, "su1", daraUrl);
        assertTrue(DirectKit.isSubscriptionAllowed(STORE, "su1", daraUrl));
        assertEquals(0, DirectKit.getSubscriptionError(STORE, "su1", daraUrl));

        DirectLcaStandIn.setPaid(false);
        String refused = DirectKit.getSubscriptionUrl(STORE, "su2", "gold", "http://shop/sub");
        KitSettings.shopper(refused, "&confirm=OK");
        DirectKit.waitForSubscriptionResponse(STORE, "su2", refused);
        assertFalse(DirectKit.isSubscriptionAllowed(STORE, "su2", refused));
        assertEquals(2091, DirectKit.getSubscriptionError(STORE, "su2", refused));
        // The subscription checks mirror the authorisation ones: a different store, an unknown URL
        // and a blank store id.
        assertThrows(InvalidStoreIdException.class, () -> DirectKit.isSubscriptionAllowed("store2", "su2", refused));
        assertThrows(NoSuchSubscriptionRequestException.class, () -> DirectKit.getSubscriptionError(STORE, "su2", "http://x"));
        assertThrows(NullParameterException.class, () -> DirectKit.getSubscriptionUrl(" ", "su3", "gold", "http://shop/sub"));
    }

    @Test
    public void invoicingJobPaidThenRefused() throws Exception {
        DirectLcaStandIn.setPaid(true);
        // The returned value is the invoice handle passed to every later invoice call. The invoice
        // number INV-7 is read back separately.
        String invoice = DirectKit.newInvoiceWithInvoiceNumberWDA(STORE, "DA01", "INV-7", "1 rue Haute", null, "75001", "Paris",
                "FR");
        // Here it returns 1 and then 2, the item numbers passed. Item 1 is 2 x 10.0 = 20.0 with 20
        // percent VAT = 4.0.
        assertEquals(1, DirectKit.addInvoiceItem(STORE, invoice, 1, "Book", 10.0, 2, 20.0, PHYSICAL, 20.0, 4.0));
        assertEquals(2, DirectKit.addInvoiceItemWithExtendedParameters(STORE, invoice, 2, "E-book", 5.0, 1, 5.0, "digitalItem",
                0, 0, "ALLOC", "EB-1"));
        // Goods 20 + 5 = 25 with VAT 4.0, plus shipping 4.0 with VAT 0.8 at 20 percent: 25 + 4 + 4
        // + 0.8 = 33.8.
        assertEquals(0, DirectKit.settleInvoice(STORE, invoice, 25.0, 4.0, 33.8, 4.0, 0.8, 20.0, "La Poste"));
        assertEquals("INV-7", DirectKit.getInvoiceNumber(STORE, invoice));

        DirectLcaStandIn.setPaid(false);
        String refused = DirectKit.newInvoice(STORE, "DA01");
        DirectKit.addInvoiceItem(STORE, refused, 1, "Book", 10.0, 1, 10.0, PHYSICAL, 0, 0);
        // With the flag cleared, the invoice is built but settling returns 2091.
        assertEquals(2091, DirectKit.settleInvoice(STORE, refused, 10.0, 0, 10.0, 0, 0, 0, null));
    }

    @Test
    public void invoiceRules() throws Throwable {
        String invoice = DirectKit.newInvoice(STORE, "DA02");
        // Items: amount, quantity, VAT rate, type, code size, sums, store, reference.
        assertThrows(InvalidParameterException.class, item(STORE, invoice, "Book", 1000000, 1, 1000000, PHYSICAL, 0, 0));
        assertThrows(InvalidParameterException.class, item(STORE, invoice, "Book", 10, 0, 0, PHYSICAL, 0, 0));
        assertThrows(InvalidParameterException.class, item(STORE, invoice, "Book", 10, 1, 10, PHYSICAL, 100, 10));
        assertThrows(InvalidParameterException.class, item(STORE, invoice, "Book", 10, 1, 10, "book", 0, 0));
        // An allocation code of 31 characters is too long.
        assertThrows(InvalidParameterException.class, () -> DirectKit.addInvoiceItemWithExtendedParameters(STORE, invoice,
                1, "Book", 10, 1, 10, PHYSICAL, 0, 0, "x".repeat(31), null));
        // 3 x 10 = 30, and 30.04 goes past the tolerance that 30.03 keeps to.
        assertThrows(InvalidInvoiceException.class, item(STORE, invoice, "Book", 10, 3, 30.04, PHYSICAL, 0, 0));
        // 20 percent of 100 is 20, so 20.02 does not match.
        assertThrows(InvalidInvoiceException.class, item(STORE, invoice, "Book", 100, 1, 100, PHYSICAL, 20, 20.02));
        assertThrows(InvalidStoreIdException.class, item("store2", invoice, "Book", 10, 1, 10, PHYSICAL, 0, 0));
        assertThrows(NoSuchDebitRequestReferenceException.class, item(STORE, "unknown", "Book", 10, 1, 10, PHYSICAL, 0, 0));
        // No item has been accepted yet, so goods of 30 do not match the items.
        assertThrows(InvalidInvoiceException.class, settle(STORE, invoice, 30, 30, 0, 0, 0, null));
        // One cent a unit of tolerance: 30.03 for 3 x 10.00.
        item(STORE, invoice, "Book", 10, 3, 30.03, PHYSICAL, 0, 0).run();
        // The item list holds 2000 characters: the seventh item of a 255-character description goes over.
        String invoice2 = DirectKit.newInvoice(STORE, "DA02");
        // A separate invoice keeps the first one's single 30.03 item for the settle checks below.
        for (int i = 0; i < 6; i++) item(STORE, invoice2, "d".repeat(255), 1, 1, 1, PHYSICAL, 0, 0).run();
        assertThrows(InvalidParameterException.class, item(STORE, invoice2, "d".repeat(255), 1, 1, 1, PHYSICAL, 0, 0));
        // Settling: totals against the items, shipping, store.
        assertThrows(InvalidInvoiceException.class, settle(STORE, invoice, 30.10, 30.10, 0, 0, 0, null));
        // With no shipping and no VAT, a total of 30.20 does not equal the goods of 30.03.
        assertThrows(InvalidInvoiceException.class, settle(STORE, invoice, 30.03, 30.20, 0, 0, 0, null));
        // Shipping of 10 with a blank shipper name is refused as a parameter.
        assertThrows(InvalidParameterException.class, settle(STORE, invoice, 30.03, 40.03, 10, 0, 0, " "));
        // The total adds up (30.03 + 10 + 1.98 = 42.01), while 19.6 percent of 10 is 1.96, not
        // 1.98.
        assertThrows(InvalidInvoiceException.class, settle(STORE, invoice, 30.03, 42.01, 10, 1.98, 19.6, "La Poste"));
        assertThrows(InvalidStoreIdException.class, settle("store2", invoice, 30.03, 30.03, 0, 0, 0, null));
        // New invoices.
        assertThrows(InvalidStoreIdException.class, () -> DirectKit.newInvoice(" ", "DA02"));
        // An invoice number of 39 characters is too long, like the order number above.
        assertThrows(InvalidParameterException.class, () -> DirectKit.newInvoiceWithInvoiceNumber(STORE, "DA02", "x".repeat(39)));
        assertThrows(NoSuchDebitRequestReferenceException.class, () -> DirectKit.getInvoiceNumber(STORE, "unknown"));
    }

    private static ThrowingRunnable item(String storeId, String invoice, String text, double unit, int quantity,
            double amount, String type, double rate, double vat) {
        // Always passes item number 1, so the checks vary only the store, invoice, description,
        // amounts, type and VAT.
        return () -> DirectKit.addInvoiceItem(storeId, invoice, 1, text, unit, quantity, amount, type, rate, vat);
    }

    /** settleInvoice without VAT on the goods. */
    private static ThrowingRunnable settle(String storeId, String invoice, double goods, double total, double shipping,
            double shippingVat, double shippingRate, String shipper) {
        // Passes 0 as the goods VAT, the second amount of settleInvoice.
        return () -> DirectKit.settleInvoice(storeId, invoice, goods, 0, total, shipping, shippingVat, shippingRate, shipper);
    }

    @Test
    public void demoStoreIdentificationAndSubscription() throws Exception {
        // For the demo store the authentication URL is the back URL itself, so the wait follows
        // with no shopper page in between.
        assertEquals("http://shop/back", DirectKit.getAuthenticationUrlEnhancedProfil(DEMO, "demo1", "http://shop/back"));
        DirectKit.waitForAuthenticationResponse(DEMO, "demo1");
        assertTrue(DirectKit.isIdentified(DEMO, "demo1"));
        assertEquals(0, DirectKit.getEnhancedProfil(DEMO, "demo1"));
        assertEquals("Demo SARL", DirectKit.getCompanyName(DEMO, "demo1"));
        String daraUrl = DirectKit.getSubscriptionUrl(DEMO, "demo1", "gold", "http://shop/sub");
        // The demo subscription URL is the back URL with subId and the session appended.
        assertEquals("http://shop/sub?subId=gold&sessionTrackingId=demo1", daraUrl);
        DirectKit.waitForSubscriptionResponse(DEMO, "demo1", daraUrl);
        assertTrue(DirectKit.isSubscriptionAllowed(DEMO, "demo1", daraUrl));
        assertEquals(0, DirectKit.getSubscriptionError(DEMO, "demo1", daraUrl));
    }

    @Test
    public void demoStoreAuthorisationAndInvoicing() throws Exception {
        // The demo store accepts the cart type anyCart.
        String daUrl = DirectKit.getAuthorisationUrlWithOrderNumber(DEMO, "demo2", 10.55, "EUR", "anyCart", "http://shop/paid", "O1");
        DirectKit.waitForAuthorisationResponse(DEMO, "demo2", daUrl);
        assertTrue(DirectKit.isAuthorised(DEMO, "demo2", daUrl));
        String refDa = DirectKit.getAuthorisationReference(DEMO, "demo2", daUrl);
        // The demo daUrl is the back URL with refDA appended.
        assertEquals("http://shop/paid?refDA=" + refDa, daUrl);
        assertEquals("O1", DirectKit.getOrderNumber(DEMO, daUrl));
        String invoice = DirectKit.newInvoice(DEMO, refDa);
        DirectKit.addInvoiceItem(DEMO, invoice, 1, "Book", 10.0, 1, 10.0, PHYSICAL, 5.5, 0.55);
        // Goods 10.0 plus VAT 0.55 (5.5 percent) gives 10.55.
        assertEquals(0, DirectKit.settleInvoice(DEMO, invoice, 10.0, 0.55, 10.55, 0, 0, 0, null));
        // The invoice was created without a number, so the number read back is the invoice handle.
        assertEquals(invoice, DirectKit.getInvoiceNumber(DEMO, invoice));
        assertEquals(0, DirectKit.cancelAuthorisation(DEMO, refDa));
        // Unlike store1, which answers a second cancel with 2091, the demo store throws
        // NoSuchAuthorisationRequestException.
        assertThrows(NoSuchAuthorisationRequestException.class, () -> DirectKit.cancelAuthorisation(DEMO, refDa));
    }
}
