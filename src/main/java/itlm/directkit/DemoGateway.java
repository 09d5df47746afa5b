package itlm.directkit;

import itlm.logging.Logger;
import itlm.util.PendingMap;
import itlm.util.RandomBytes;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The kit's own demo store. Calls made for DEMO_STORE_ID never reach DirectLCA: this class
 * answers them inside the kit and records their outcome in the same pending objects that the
 * DirectLCA messages fill for a real store, so the usual DirectKit getters (isIdentified,
 * getFirstName, isAuthorised, isSubscriptionAllowed, getInvoiceNumber, ...) work on it.
 * The demo store has one shopper, whose profile is below, and it grants every request.
 * It has no pages of its own: each URL it gives is the caller's back URL.
 */
public class DemoGateway {

    /** Store id of the demo store, the id IsDirectKitWorking tests locally. */
    public static final String DEMO_STORE_ID = "kitTestStoreId";

    // The demo shopper.
    private static final String DEMO_LOGIN = "demo";
    private static final String DEMO_FIRST_NAME = "Jean";
    private static final String DEMO_LAST_NAME = "Dupont";
    private static final String DEMO_EMAIL = "jean.dupont@example.com";
    private static final String DEMO_PHONE = "0102030405";
    private static final String DEMO_ADDRESS = "1 rue de la Paix";
    private static final String DEMO_POSTAL_CODE = "75002";
    private static final String DEMO_TOWN = "Paris";
    private static final String DEMO_COUNTRY_CODE = "FR";
    private static final String DEMO_COMPANY = "Demo SARL";

    /** Authorisations granted by the demo store and not cancelled, by reference (refDA). */
    private static PendingMap authorisations = new PendingMap(Constants.daPendingTimeout);

    /**
     * Only nextReference changes this, under the class lock.
     */
    private static int lastReference = 0;

    /**
     * The class has static methods only.
     */
    private DemoGateway() {
    }

    /**
     * Identifies the shopper of the session at once as the demo shopper, as an authenticationDone
     * message from DirectLCA would: the client context gets the demo profile and login, and an
     * answered DiPending is left so that waitForAuthenticationResponse returns without waiting.
     *
     * @param backUrl the address the shopper goes back to (the third parameter of getAuthenticationUrl)
     * @return backUrl, as the demo store has no sign-in page
     */
    public static String getAuthenticationUrl(String sessionTrackingId, int merchantCallingMode, String backUrl,
        boolean extendedAuthentication) {
        Logger.log(DEMO_STORE_ID, sessionTrackingId, 6, "DemoGateway.getAuthenticationUrl(" + sessionTrackingId + ","
            + merchantCallingMode + "," + backUrl + "," + extendedAuthentication + ")", "");

        // An existing context is reused and keeps its calling mode; only a new one takes
        // merchantCallingMode.
        ClientContext clientContext = (ClientContext) CollectingTask.getClientContexts().get(sessionTrackingId);
        if (clientContext == null) {
            clientContext = new ClientContext();
            clientContext.setMerchantCallingMode(merchantCallingMode);
            CollectingTask.getClientContexts().put(sessionTrackingId, clientContext);
        }
        // Every call gets a new lcaSessionId, which later requests of the session read from the
        // context.
        String lcaSessionId = DigestUtil.toHex(RandomBytes.generate(), 32);
        clientContext.setLcaSessionId(lcaSessionId);
        identify(clientContext, extendedAuthentication);

        // The DiPending is answered and notified before it is put in the map, so no thread can
        // find it unanswered.
        DiPending diPending = new DiPending(DEMO_STORE_ID);
        synchronized (diPending) {
            diPending.setAuthUrl(backUrl);
            diPending.setErrorCode(0);
            diPending.setLcaSessionId(lcaSessionId);
            diPending.notifyAll();
        }
        // This replaces any earlier DiPending of the session.
        CollectingTask.getDiPendings().put(sessionTrackingId, diPending);

        Logger.log(DEMO_STORE_ID, sessionTrackingId, 7, "DemoGateway.getAuthenticationUrl()", "response=" + backUrl);
        return backUrl;
    }

    /**
     * Answers an enhanced profile request for the demo store the way DirectLCA's authenticationDone
     * answer does: the client context of the session gets the whole demo profile.
     *
     * @return 0, the code of an enhanced profile
     */
    public static int getDemoEnhancedProfil(String sessionId) {
        // The session must already have a client context, since identify uses it.
        ClientContext clientContext = (ClientContext) CollectingTask.getClientContexts().get(sessionId);
        identify(clientContext, true);
        Logger.log(DEMO_STORE_ID, sessionId, 7, "DemoGateway.getDemoEnhancedProfil()", "response=0");
        return 0;
    }

    /**
     * Grants the payment at once, as a daDone message with error code 0 would: a DaPending holding
     * a new reference (refDA) and the order number is recorded under the returned URL.
     *
     * @param returnUrl the address the shopper goes back to
     * @param orderNumber the merchant's order number, "" when none
     * @return returnUrl with the refDA parameter added; the URL is the key of the authorisation,
     *         so it must differ from one authorisation to the next
     */
    public static String getDemoAuthorisationUrl(String clientId, double amount, String currencyIsoCode,
        String specialBillingType, String returnUrl, String orderNumber) {
        Logger.log(DEMO_STORE_ID, clientId, 6, "DemoGateway.getDemoAuthorisationUrl(" + clientId + "," + amount + ","
            + currencyIsoCode + "," + specialBillingType + "," + returnUrl + "," + orderNumber + ")", "");

        String refDa = nextReference("DA");
        String daUrl = addParameter(returnUrl, "refDA", refDa);

        // lcaSessionId is null when the session has no client context, and the payment is granted
        // all the same.
        DaPending daPending = new DaPending(DEMO_STORE_ID, clientId, getLcaSessionId(clientId));
        synchronized (daPending) {
            daPending.setRefDa(refDa);
            daPending.setDaAmount(String.valueOf(amount));
            // No orderNumber attribute travels when there is no order number.
            daPending.setOrderNumber(orderNumber.trim().equals("") ? null : orderNumber);
            daPending.setErrorCode(0);
            daPending.notifyAll();
        }
        // The refDA added makes the URL unique, so a repeated returnUrl still gets its own entry.
        CollectingTask.getDaPendings().put(daUrl, daPending);

        // The map is pruned only here, when a new authorisation is granted.
        authorisations.removeExpired();
        authorisations.put(refDa, daPending);

        Logger.log(DEMO_STORE_ID, clientId, 7, "DemoGateway.getDemoAuthorisationUrl()", "response=" + daUrl);
        return daUrl;
    }

    /**
     * Cancels an authorisation granted by the demo store.
     *
     * @param TXId the reference (refDA) of the authorisation
     * @return 0 once cancelled
     * @exception NoSuchAuthorisationRequestException when the demo store granted no authorisation
     *            of that reference, or it was already cancelled
     */
    public static int cancelAuthorisation(String storeId, String TXId) throws NoSuchAuthorisationRequestException {
        Logger.log(storeId, Logger.NO_SESSION_ID, 6, "DemoGateway.cancelAuthorisation(" + storeId + "," + TXId + ")", "");
        // A reference can be cancelled only once, since the second remove returns null. It cannot
        // be cancelled either once it has been pruned.
        if (authorisations.remove(TXId) == null) {
            Logger.log(storeId, Logger.NO_SESSION_ID, 4, "DemoGateway.cancelAuthorisation()", "NoSuchAuthorisationRequestException");
            throw new NoSuchAuthorisationRequestException();
        }
        Logger.log(storeId, Logger.NO_SESSION_ID, 7, "DemoGateway.cancelAuthorisation()", "response=0");
        return 0;
    }

    /**
     * Allows the subscription at once, as a daraDone message with error code 0 would: a DaraPending
     * is recorded under the returned URL.
     *
     * @param URL the address the shopper goes back to
     * @return URL with the subId and sessionTrackingId parameters added; the URL is the key of the
     *         subscription request, so two sessions must not get the same one
     */
    public static String getTestSubscriptionUrl(String sessionTrackingId, String subId, String URL) {
        Logger.log(DEMO_STORE_ID, sessionTrackingId, 6, "DemoGateway.getTestSubscriptionUrl(" + sessionTrackingId + ","
            + subId + "," + URL + ")", "");

        // subId is added first, then sessionTrackingId, e.g. "back?x=1" becomes
        // "back?x=1&subId=S&sessionTrackingId=T". The session id keeps apart two sessions with the
        // same subId and URL.
        String daraUrl = addParameter(addParameter(URL, "subId", subId), "sessionTrackingId", sessionTrackingId);

        DaraPending daraPending = new DaraPending(DEMO_STORE_ID, sessionTrackingId, getLcaSessionId(sessionTrackingId));
        synchronized (daraPending) {
            daraPending.setSubId(subId);
            daraPending.setErrorCode(0);
            daraPending.notifyAll();
        }
        // This replaces an earlier request with the same session, subId and URL.
        CollectingTask.getDaraPendings().put(daraUrl, daraPending);

        Logger.log(DEMO_STORE_ID, sessionTrackingId, 7, "DemoGateway.getTestSubscriptionUrl()", "response=" + daraUrl);
        return daraUrl;
    }

    /**
     * Settles an invoice of the demo store, as a ddDone answer with error code 0 would: the invoice
     * keeps the merchant's invoice number, or is numbered with its reference when it has none.
     * DirectKit.settleInvoice has already checked the invoice and its amounts.
     *
     * @return 0, the invoice is paid
     */
    public static int settleInvoice(String ddrefid, double goodsTotalNoVATAmount, double goodsTotalVATAmount,
        double invoiceTotalAmount, double shippingNoVATAmount, double shippingVATAmount, double shippingVATRate,
        String shipperName) {
        Logger.log(DEMO_STORE_ID, Logger.NO_CONTEXT, 6, "DemoGateway.settleInvoice(" + ddrefid + "," + goodsTotalNoVATAmount
            + "," + goodsTotalVATAmount + "," + invoiceTotalAmount + "," + shippingNoVATAmount + "," + shippingVATAmount
            + "," + shippingVATRate + "," + shipperName + ")", "");

        // The invoice must be pending under ddrefid.
        Invoice invoice = (Invoice) CollectingTask.getDdPendings().get(ddrefid);
        // A blank number, e.g. "  ", counts as none.
        if (invoice.getInvoiceNumber() == null || invoice.getInvoiceNumber().trim().equals("")) {
            invoice.setInvoiceNumber(ddrefid);
        }
        // The error code is text here, unlike the int codes of DaPending.
        invoice.setErrorCode("0");
        invoice.setDdRef(ddrefid);

        Logger.log(DEMO_STORE_ID, Logger.NO_CONTEXT, 7, "DemoGateway.settleInvoice()",
            "response=0, invoiceNumber=" + invoice.getInvoiceNumber());
        return 0;
    }

    /**
     * @return the stores of the demo merchant: the demo store alone
     */
    public static Store[] getDemoStores() {
        Logger.log(DEMO_STORE_ID, Logger.NO_SESSION, 7, "DemoGateway.getDemoStores()", "response=" + DEMO_STORE_ID);
        // A new array and Store are built on every call.
        return new Store[] { new Store(DEMO_STORE_ID, "DirectKit demo store", null, "The kit's own demo store") };
    }

    /**
     * @return the stores the user is known to: the demo store, for the demo shopper
     * @exception InvalidParameterException when userId is not the demo shopper's login
     */
    public static String[] getUserStoreIdList(String sessionTrackingId, String userId) throws InvalidParameterException {
        // userId must not be null. Any other login is refused, a different case included, e.g.
        // "Demo".
        if (!userId.equals(DEMO_LOGIN)) {
            Logger.log(DEMO_STORE_ID, sessionTrackingId, 4, "DemoGateway.getUserStoreIdList()", "unknown userId=" + userId);
            throw new InvalidParameterException("Invalid UserId : not defined in database");
        }
        Logger.log(DEMO_STORE_ID, sessionTrackingId, 7, "DemoGateway.getUserStoreIdList()", "response=" + DEMO_STORE_ID);
        return new String[] { DEMO_STORE_ID };
    }

    /**
     * Records the demo shopper in the client context, with the setters an authenticationDone uses.
     */
    private static void identify(ClientContext clientContext, boolean enhancedProfil) {
        AuthInfo profil = new AuthInfo();
        profil.deliveryAddress1 = DEMO_ADDRESS;
        // The second address lines are empty, not null.
        profil.deliveryAddress2 = "";
        profil.companyBillingPeriod = "monthly";
        profil.companyPaymentCondition = "30 days";
        profil.companyVatNumber = "FR00123456789";
        profil.companyName = DEMO_COMPANY;
        profil.companySiretNumber = "12345678900012";
        profil.companyTcproAccount = "0000000";
        profil.deliveryPostalCode = DEMO_POSTAL_CODE;
        profil.deliveryTown = DEMO_TOWN;
        profil.billingAddress1 = DEMO_ADDRESS;
        profil.billingAddress2 = "";
        profil.billingPostalCode = DEMO_POSTAL_CODE;
        profil.billingTown = DEMO_TOWN;
        profil.firstName = DEMO_FIRST_NAME;
        profil.lastName = DEMO_LAST_NAME;
        profil.billingCountryCode = DEMO_COUNTRY_CODE;
        profil.deliveryCountryCode = DEMO_COUNTRY_CODE;
        profil.userRight = "user";
        profil.ableToModifyDeliveryAddress = true;
        profil.emailAddress = DEMO_EMAIL;
        profil.phoneNumber = DEMO_PHONE;
        profil.identifiedByIpAddr = false;

        // The enhanced flag follows the caller: getAuthenticationUrl passes
        // extendedAuthentication, getDemoEnhancedProfil passes true.
        clientContext.setEnhancedProfil(enhancedProfil);
        clientContext.setAuthInfo(profil);
        clientContext.setLogin(DEMO_LOGIN);
        clientContext.setProfilType(1);
    }

    /** The lcaSessionId of the session's client context, null when there is none. */
    private static String getLcaSessionId(String sessionTrackingId) {
        ClientContext clientContext = (ClientContext) CollectingTask.getClientContexts().get(sessionTrackingId);
        return (clientContext == null) ? null : clientContext.getLcaSessionId();
    }

    /** A new reference, distinct from every other one given since the kit started. */
    private static synchronized String nextReference(String prefix) {
        lastReference++;
        // The counter keeps apart two calls in the same millisecond, e.g. "DA<millis>.1" and
        // "DA<millis>.2".
        return prefix + System.currentTimeMillis() + "." + lastReference;
    }

    /** The URL with name=value added to its query, the value URL-encoded. */
    private static String addParameter(String url, String name, String value) {
        // The separator depends on an existing '?', e.g. "back" gives "back?refDA=..." and
        // "back?a=1" gives "back?a=1&refDA=...". Only the value is encoded.
        return url + ((url.indexOf('?') < 0) ? "?" : "&") + name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
