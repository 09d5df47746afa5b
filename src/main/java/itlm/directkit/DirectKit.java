package itlm.directkit;

import itlm.invoice.InvoiceItem;
import itlm.logging.Logger;

public class DirectKit
{
    private static transient DirectKit instance;

    private static int defaultMode = 1;
    private static int maxLength = 16;

    private static int minorVersion = 3;

    private static Object asyncLock = new Object();

    private static String currentSecretKey = null;

    static {
        // The instance is created first because every log line below concatenates it into its
        // source label.
        instance = new DirectKit();

        // This prints defaultMode, maxLength and minorVersion joined by dots, so the logged
        // version reads "1.16.3".
        Logger.log(6, instance + ".static",
            "DirectKit version = " + defaultMode + "." + maxLength + "." +  minorVersion);

        Logger.log(6, instance + ".static",
            "java.home = " + System.getProperty("java.home"));

        Logger.log(6, instance + ".static",
            "java.vm.name = " + System.getProperty("java.vm.name"));

         Logger.log(6, instance + ".static",
            "java.vm.version = " + System.getProperty("java.vm.version"));

         Logger.log(6, instance + ".static",
            "java.vm.vendor = " + System.getProperty("java.vm.vendor"));

         Logger.log(6, instance + ".static",
            "java.version = " + System.getProperty("java.version"));

         Logger.log(6, instance + ".static",
            "java.specification.version = " + System.getProperty("java.specification.version"));

         Logger.log(6, instance + ".static",
            "java.vm.specification.version = " + System.getProperty("java.vm.specification.version"));

         Logger.log(6, instance + ".static",
            "java.ext.dirs = " + System.getProperty("java.ext.dirs"));

         Logger.log(6, instance + ".static",
            "sun.boot.class.path = " + System.getProperty("sun.boot.class.path"));

         Logger.log(6, instance + ".static",
            "java.library.path = " + System.getProperty("java.library.path"));

        // This runs after the environment has been logged, so those lines are written even if this
        // call throws.
        Constants.initDirectKit2("DirectKit");
    }

    /**
     * 
     * Standard constructor of this class.
     * 
     */
    private DirectKit() {
    }

    /**
     * Public entry point for an item without allocation or item codes. It passes empty strings for
     * both so the shared method can call length() and replace() on them without null checks.
     */
    public static int addInvoiceItem(
        String globalRef,
        String sessionTrackingId,
        int noVatItemNumber,
        String noVatItemDescription,
        double noVatOneItemAmount,
        int quantity,
        double noVatAmount,
        String itemType,
        double vatRate,
        double vatAmount)
        throws
            NoSuchDebitRequestReferenceException,
            InvalidStoreIdException,
            NullParameterException,
            InvalidParameterException,
            InvalidInvoiceException {
            Logger.log(globalRef,
            Logger.NO_SESSION_ID, 6,
            instance + ".addInvoiceItem(" + globalRef + "," + sessionTrackingId + "," +
            noVatItemNumber + "," + noVatItemDescription + "," +
            noVatOneItemAmount + "," + quantity + "," + noVatAmount + "," + itemType + "," +
            vatRate + "," + vatAmount +")",
            "");

        // Empty allocationCode and itemCode still add one character each to the item list size
        // computed below.
        return addInvoiceItem(
            globalRef,
            sessionTrackingId,
            noVatItemNumber,
            noVatItemDescription,
            noVatOneItemAmount,
            quantity,
            noVatAmount,
            itemType,
            vatRate,
            vatAmount,
            "",
            "");
    }

    /**
     * Shared validation and storage for one invoice line. Checks run in this order: session id,
     * then description and type, then that the invoice exists, then that the store matches, then
     * the numeric ranges, then the arithmetic consistency. The first check that fails throws, and
     * nothing is stored. allocationCode and itemCode must not be null here.
     */
    private static int addInvoiceItem(
        String globalRef,
        String sessionTrackingId,
        int noVatItemNumber,
        String noVatItemDescription,
        double noVatOneItemAmount,
        int quantity,
        double noVatAmount,
        String itemType,
        double vatRate,
        double vatAmount,
        String allocationCode,
        String itemCode)
        throws
            NoSuchDebitRequestReferenceException,
            InvalidStoreIdException,
            NullParameterException,
            InvalidParameterException,
            InvalidInvoiceException {

        if (sessionTrackingId == null
            || sessionTrackingId.trim().equals(""))
        {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".addInvoiceItem(" + globalRef + "," + sessionTrackingId + "," +
                noVatItemNumber + "," + noVatItemDescription + "," +
                noVatOneItemAmount + "," + quantity + "," + noVatAmount + "," + itemType + "," + 
                vatRate + "," + vatAmount + "," + allocationCode + ',' + itemCode +")",
                "NullParameterException");
            throw new NullParameterException();
        }

        if (noVatItemDescription == null
            || noVatItemDescription.trim().equals("")
            || itemType == null
            || itemType.trim().equals(""))
        {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".addInvoiceItem(" + globalRef + "," + sessionTrackingId + "," +
                noVatItemNumber + "," + noVatItemDescription + "," +
                noVatOneItemAmount + "," + quantity + "," + noVatAmount + "," + itemType + "," +
                vatRate + "," + vatAmount + "," + allocationCode + ',' + itemCode +")",
                "NullParameterException");
            throw new NullParameterException();
        }

        // The invoice is looked up by the session tracking id, so the store check below can only
        // run after this lookup succeeds.
        Invoice invoice = (Invoice) ClientContextRegistry.invoices().get(sessionTrackingId);
        if (invoice == null) {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".addInvoiceItem(" + globalRef + "," + sessionTrackingId + "," +
                noVatItemNumber + "," + noVatItemDescription + "," +
                noVatOneItemAmount + "," + quantity + "," + noVatAmount + "," + itemType + "," +
                vatRate + "," + vatAmount + "," + allocationCode + ',' + itemCode +")",
                "NoSuchDebitRequestReferenceException");
            throw new NoSuchDebitRequestReferenceException();
        }

        // The caller's globalRef must equal the one the invoice was created with. A mismatch is
        // reported as an invalid store id, not as a missing invoice.
        if (globalRef == null
            || globalRef.trim().equals("")
            || !invoice.getGlobalRef().equals(globalRef)) {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".addInvoiceItem(" + globalRef + "," + sessionTrackingId + "," +
                noVatItemNumber + "," + noVatItemDescription + "," +
                noVatOneItemAmount + "," + quantity + "," + noVatAmount + "," + itemType + "," + 
                vatRate + "," + vatAmount + "," + allocationCode + ',' + itemCode +")",
                "storeId=" + globalRef + "<>" + invoice.getGlobalRef());
            throw new InvalidStoreIdException();
        }

        /*
         * Data integrity checks
         */
        double noVatOneItemAmountTemp = roundToCents(noVatOneItemAmount);
        // Amounts and the rate are rounded to cents before any range or consistency check, so all
        // limits apply to the rounded values.
        double noVatAmountTemp = roundToCents(noVatAmount);
        double vatRateTemp = roundToCents(vatRate);
        double vatAmountTemp = roundToCents(vatAmount);
        // The quantity is kept as text so that its digit count can be limited and added to the
        // item list size.
        String quantityTemp = "" + quantity;

        // check max value
        if (noVatOneItemAmountTemp > Constants.maxAmount) {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".addInvoiceItem(refDD=" + sessionTrackingId + ")",
                "noVatOneItemAmount > " + Constants.maxAmount);
            throw new InvalidParameterException("noVatOneItemAmount exceed max value");
        }

        // check quantity
        if (quantity <= 0) {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".addInvoiceItem(refDD=" + sessionTrackingId + ")",
                "quantity<0 or equals 0");
            throw new InvalidParameterException("quantity<0 or equals 0");
        }
         // Quantity is already known to be positive here, so more than six digits means a value
         // above 999999.
         if (quantityTemp.length() > 6) {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".addInvoiceItem(refDD=" + sessionTrackingId + ")",
                "quantity length > 6");
            throw new InvalidParameterException("quantity exceed max size");
        }

         // check noVatAmountTemp
        if (noVatAmountTemp > Constants.maxAmount) {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".addInvoiceItem(refDD=" + sessionTrackingId + ")",
                "noVatAmount > " + Constants.maxAmount);
            throw new InvalidParameterException("noVatAmount exceed max value");
        }

         // check vatRateTemp
        if (vatRateTemp < 0) {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".addInvoiceItem(refDD=" + sessionTrackingId + ")",
                "vatRate < 0");
            throw new InvalidParameterException("vatRate<0");
        }
        // The rate is a percentage and must lie in [0, 100). A rate of exactly 100 is rejected.
        if (vatRateTemp >= 100) {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".addInvoiceItem(refDD=" + sessionTrackingId + ")",
                "vatRate >= 100");
            throw new InvalidParameterException("vatRate exceed max value");
        }

        // check vatAmountTemp
        if (vatAmountTemp > Constants.maxAmount) {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".addInvoiceItem(refDD=" + sessionTrackingId + ")",
                "vatAmount > " + Constants.maxAmount);
            throw new InvalidParameterException("vatAmount exceed max value");
        }

        // check noVatItemNumber
        if (noVatItemNumber < 0) {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".addInvoiceItem(refDD=" + sessionTrackingId + ")",
                "itemNumber < 0");
            throw new InvalidParameterException("itemNumber<0");
        }
        // Item numbers are accepted from 0 to 999 inclusive.
        if (noVatItemNumber > 999) {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".addInvoiceItem(refDD=" + sessionTrackingId + ")",
                "itemNumber > 999");
            throw new InvalidParameterException("itemNumber exceed max value");
        }
        
        // check noVatItemDescription
        if ( noVatItemDescription.length()>255) {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".addInvoiceItem(refDD=" + sessionTrackingId + ")",
                "itemDescription length > 255");
            throw new InvalidParameterException("itemDescription exceed max size");
        }

        // data integrity checks
        double vatAmountCalculTemp = roundToCents((noVatAmountTemp* vatRateTemp) / 100);
        // This is the difference between the declared line total and unit price times quantity,
        // computed after the product itself is rounded to cents.
        double noVatAmountItem       = roundToCents(noVatAmountTemp- roundToCents(noVatOneItemAmountTemp * quantity));
        // The tolerance grows by one cent per unit, to absorb per-unit rounding. For example, with
        // a quantity of 3, a unit price of 10.00 and a declared total of 30.02, the difference is
        // 0.02, which is within 0.03 and is accepted. A declared total of 30.04 is rejected.
        double epsilon               = 0.01 * (double)quantity;
        if (Math.abs(noVatAmountItem) > epsilon)
        {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".addInvoiceItem(refDD=" + sessionTrackingId + ")",
                "Invalid no VAT Amount : " + noVatAmountTemp + "!=" + noVatOneItemAmountTemp + " * " + quantity);
            throw new InvalidInvoiceException();
        }

        // The same per-unit tolerance is applied to the VAT. With a quantity of 1, a declared VAT
        // of 20.02 against an expected 20.00 is off by 0.02, which exceeds 0.01 and is rejected.
        double vatAmountItem = roundToCents(vatAmountTemp- vatAmountCalculTemp);
        if (Math.abs(vatAmountItem) > epsilon)
        {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".addInvoiceItem(refDD=" + sessionTrackingId + ")",
                "Invalid VAT Amount : " + vatAmountTemp + "!= Round(" + noVatAmountTemp + " * " + vatRateTemp + " /100)");
            throw new InvalidInvoiceException();
        }

        // 0 marks an unmatched type. The name comparison is exact and case-sensitive.
        int itemTypeTemp = 0;
        if (itemType.equals(Constants.DIGITAL_ITEM_NAME))
            itemTypeTemp=Constants.DIGITAL_ITEM_CODE;
        if (itemType.equals(Constants.PHYSICAL_ITEM_NAME))
            itemTypeTemp=Constants.PHYSICAL_ITEM_CODE;
        if (itemType.equals(Constants.SUBSCRIPTION_ITEM_NAME))
            itemTypeTemp=Constants.SUBSCRIPTION_ITEM_CODE;
        if (itemTypeTemp == 0)
        {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".addInvoiceItem(refDD=" + sessionTrackingId + ")",
                "Unknown itemType");
            throw new InvalidParameterException("Unknown itemType");
        }

        // Length of the item list once this item is written into it
        int itemsSize = invoice.getItemsSize();
        if (itemsSize != 0)
            itemsSize++;
        // Each field counts its text length plus a fixed extra. The amounts are counted in their
        // rounded double form as Java prints them.
        itemsSize += (("" + noVatItemNumber).length()+ 1) +
            (noVatItemDescription.length()+ 1) +
            (("" + noVatOneItemAmountTemp).length()+ 1) +
            (("" + quantityTemp).length() + 1) +
            (("" + noVatAmountTemp).length() + 18) +
            (allocationCode.length() + 1) + (itemCode.length() + 1);

        // The limit is 2000 characters for the whole list. When the limit is exceeded, the stored
        // size is left unchanged, so a rejected item does not count against later ones.
        if (itemsSize>2000)
        {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".addInvoiceItem(refDD=" + sessionTrackingId + ")",
                "item list size exceed maximum size of INV_OMT_GOODS in TCPRO database");
            throw new InvalidParameterException("Item list size exceed maximum size of INV_OMT_GOODS in TCPRO database");
        }

        // The size is recorded before the item is added to the list. Any later change here must
        // keep the two in step.
        invoice.setItemsSize(itemsSize);

        // ':' and ';' are replaced by spaces in the text fields, so the stored values never
        // contain either character. The replacement does not change lengths, so the size computed
        // above still holds.
        noVatItemDescription = noVatItemDescription.replace(':',' ');
        noVatItemDescription = noVatItemDescription.replace(';',' ');
        allocationCode       = allocationCode.replace(':',' ');
        allocationCode       = allocationCode.replace(';',' ');
        itemCode             = itemCode.replace(':',' ');
        itemCode             = itemCode.replace(';',' ');

        InvoiceItem item = new InvoiceItem(noVatItemNumber, noVatItemDescription, noVatOneItemAmountTemp, quantity, noVatAmountTemp, itemTypeTemp, vatRateTemp, vatAmountTemp,allocationCode,itemCode);
        if (item!= null)
        {
           invoice.getItems().addElement(item);
        }    
        // The caller's item number is returned unchanged. It is not an index into the list.
        return noVatItemNumber;
    }

    /**
     * Public entry point for an item with allocation and item codes. A null or blank code is
     * turned into an empty string before the shared checks run.
     */
    public static int addInvoiceItemWithExtendedParameters(
        String globalRef,
        String sessionTrackingId,
        int noVatItemNumber,
        String noVatItemDescription,
        double noVatOneItemAmount,
        int quantity,
        double noVatAmount,
        String itemType,
        double vatRate,
        double vatAmount,
        String allocationCode,
        String itemCode)
        throws
            NoSuchDebitRequestReferenceException,
            InvalidStoreIdException,
            NullParameterException,
            InvalidParameterException,
            InvalidInvoiceException {
        Logger.log(globalRef,
            Logger.NO_SESSION_ID, 6,
            instance + ".addInvoiceItemWithExtendedParameters(" + globalRef + "," + sessionTrackingId + "," +
            noVatItemNumber + "," + noVatItemDescription + "," +
            noVatOneItemAmount + "," + quantity + "," + noVatAmount + "," + itemType + "," +
            vatRate + "," + vatAmount + "," + allocationCode + "," + itemCode +")",
            "");

        if (allocationCode == null
            || allocationCode.trim().equals("")) {
            allocationCode = "";
        }

        if (itemCode == null
            || itemCode.trim().equals("")) {
            itemCode = "";
        }

        // Each code is limited to 30 characters. This check runs before the shared method, so a
        // code that is too long fails before the invoice is even looked up.
        if (allocationCode.length() > 30
            || itemCode.length() > 30) {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".addInvoiceItemWithExtendedParameters(" + globalRef + "," + sessionTrackingId + "," +
                noVatItemNumber + "," + noVatItemDescription + "," +
                noVatOneItemAmount + "," + quantity + "," + noVatAmount + "," + itemType + "," +
                vatRate + "," + vatAmount + "," + allocationCode + "," + itemCode +")",
                "InvalidParameterException");
            throw new InvalidParameterException("allocationCode or itemCode too long");
        }

        return addInvoiceItem(
            globalRef,
            sessionTrackingId,
            noVatItemNumber,
            noVatItemDescription,
            noVatOneItemAmount,
            quantity,
            noVatAmount,
            itemType,
            vatRate,
            vatAmount,
            allocationCode,
            itemCode);
    }

    /**
     * Cancels the authorisation request with the given transaction id.
     *
     * @param globalRef        The store's global reference.
     * @param TXId             the transaction id associated with the authorisation
     * @return the result code returned by the server, or 1100 when no response was received
     * @exception InvalidStoreIdException when global reference is null or empty.
     * @exception NoSuchAuthorisationRequestException when the transaction id is null or empty
     * @exception ServiceNotAvailableException when the request to the server fails
     */
    public static int cancelAuthorisation(
        String globalRef,
        String TXId)
        throws
            InvalidStoreIdException,
            NoSuchAuthorisationRequestException,
            ServiceNotAvailableException
    {
        Logger.log(globalRef,
            Logger.NO_SESSION_ID, 6,
            instance + ".cancelAuthorisation(" + globalRef + "," + TXId + ")",
            "");

        // Check global reference
        if (globalRef == null || globalRef.trim().equals("")) {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".cancelAuthorisation()",
                " InvalidStoreIdException");
            throw new InvalidStoreIdException();
        }

        // Check TXId
        if (TXId == null || TXId.trim().equals("")) {
            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 4,
                instance + ".cancelAuthorisation()",
                " NoSuchAuthorisationRequestException");
            throw new NoSuchAuthorisationRequestException();
        }

        // Test for demo mode
        if (globalRef.equals(DemoGateway.GLOBAL_REF))
        {
            // The demo store never builds or sends an XML request.
            return DemoGateway.cancelAuthorisation(globalRef, TXId);
        }
        else
        {
            // Only the store reference and transaction id are filled in. The trailing true marks
            // the request as a cancellation.
            String xmlRequest =
                instance.buildXmlRequest(
                    globalRef,
                    null,
                    0.0,
                    null,
                    0,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    TXId,
                    true);

            // No client context is passed with a cancellation request.
            Object object = null;
            String responseCode = null;
            // Any failure while sending, including a reply that is not a String, is reported as
            // ServiceNotAvailableException.
            try
            {
                responseCode = (String)instance.sendXmlRequest(
                    true,
                    xmlRequest,
                    object);
            } catch (Exception e)
            {
                Logger.log(globalRef,
                    Logger.NO_SESSION_ID, 3,
                    instance + ".cancelAuthorisation()",
                    e.toString(), e);
                throw new ServiceNotAvailableException();
            }

            Logger.log(globalRef,
                Logger.NO_SESSION_ID, 7,
                instance + ".cancelAuthorisation()",
                "response=" + responseCode);

            // 1100 is returned when the server gave no response code.
            if (responseCode == null)
            {
                return 1100;
            }
            else
            {
                // A response that is not numeric makes this throw NumberFormatException to the
                // caller.
                return Integer.parseInt(responseCode);
            }
        }
    }

    /**
     * Checks the state of a session context.
     *
     * @param sessionTrackingId    Session and track id of the profil ( temporary session)
     * @param sessionKey           Key that must match the one stored in the session context
     * @param globalRef            The global reference of web store.
     * @return 0, 1, 2 or 3 following the state of the context, 10 when the key does not match,
     *         11 when the store does not match, 12 when neither matches
     * @exception NoSuchContextException when no session context exists for sessionTrackingId
     * @exception NullParameterException when a parameter is null or empty
     */
    public static int checkSession(
        String sessionTrackingId,
        String sessionKey,
        String globalRef)
        throws
            NoSuchContextException,
            NullParameterException
    {
        Logger.log(globalRef,
            sessionTrackingId,
            7,
            instance + ".checkSession(" + sessionTrackingId + "," + sessionKey + "," + globalRef + ")",
            "");

        // 1 is kept for a context that matches on both store and key but is not finished yet. It
        // is also kept for a finished context that is none of authenticated, in error or aborted.
        int response = 1;

        if (sessionTrackingId == null || sessionTrackingId.trim().equals("")
            || sessionKey == null || sessionKey.trim().equals("")
            || globalRef == null || globalRef.trim().equals("")) {
            Logger.log(globalRef,
                sessionTrackingId,
                4,
                instance + ".checkSession()",
                " NullParameterException");
            throw new NullParameterException();
        }

        SessionContext context = (SessionContext) ClientContextRegistry.sessionContexts().get(sessionTrackingId);
        if (context == null) {
            Logger.log(globalRef,
                sessionTrackingId,
                4,
                instance + ".checkSession()",
                "NoSuchContextException");
            throw new NoSuchContextException();
        }

        // The context is touched before the store and key are compared, so even a call that does
        // not match marks it as used.
        context.touch();

        // The outer test fails only when neither the store nor the key matches, which gives 12.
        // Inside it, a matching store with a different key gives 10, and a matching key with a
        // different store gives 11.
        if (context.getGlobalRef() != null && context.getGlobalRef().equals(globalRef)
            || context.getSessionKey().equals(sessionKey)) {
            if (context.getGlobalRef() != null && context.getGlobalRef().equals(globalRef)) {
                if (!context.getSessionKey().equals(sessionKey)) {
                    response = 10;
                } else if (context.isFinished()) {
                    // Authenticated takes priority over in error, which takes priority over
                    // aborted.
                    if (context.isAuthenticated()) {
                        response = 0;
                    } else if (context.isInError()) {
                        response = 2;
                    } else if (context.isAborted()) {
                        response = 3;
                    }
                }
            } else {
                response = 11;
            }
        } else {
            response = 12;
        }

        Logger.log(globalRef,
            sessionTrackingId,
            6,
            instance + ".checkSession()",
            "response = " + response);

        return response;
    }

     /**
     * This method returns the error code stored in the client context of the session.
     *
     * @param globalRef            The global reference of web store.
     * @param sessionTrackingId    Session and track id of the profil ( temporary session)
     *
     * @return      the error code of the client context
     * @exception InvalidStoreIdException      This exception is thrown when the globalRef is null or empty
     * @exception InvalidSessionTrackingIdException This exception is thrown if sessionTrackingId is null or empty
     * @exception NoSuchProfilException       This exception is thrown if no client context exists for sessionTrackingId
     */
    public static int getAuthenticationError(
        String globalRef,
        String sessionTrackingId)
        throws
            NoSuchProfilException,
            InvalidStoreIdException,
            InvalidSessionTrackingIdException
    {
        Logger.log(globalRef,
            sessionTrackingId,
            6,
            instance + ".getAuthenticationError(" + globalRef + "," + sessionTrackingId + ")",
            "");

        //Verification globalRef
        if (globalRef == null || globalRef.trim().equals("")) {
            // These two checks throw without logging, unlike the other entry points.
            throw new InvalidStoreIdException();
        }

        //Verification sessionTrackingId
        if (sessionTrackingId == null || sessionTrackingId.trim().equals("")) {
            throw new InvalidSessionTrackingIdException();
        }

        ClientContext context = (ClientContext) ClientContextRegistry.clientContexts().get(sessionTrackingId);
        if (context == null) {
            Logger.log(globalRef,
                sessionTrackingId,
                4,
                instance + ".getAuthenticationError()",
                "no client context for sessionTrackingId = " + sessionTrackingId);

           throw new NoSuchProfilException("No context for client");
        }

        // This returns whatever error code the context holds at the moment of the call. It does
        // not check whether authentication is finished.
        int response = context.getErrorCode();

        Logger.log(globalRef,
            sessionTrackingId,
            6,
            instance + ".getAuthenticationError()",
            "response=" + response);

        return response;
    }

    /**
     * Private method for retrieving an URL for authenticating the client.
     *
     * @param merchantCallingMode The calling mode; mode 2 accepts an empty global reference
     * @param globalRef      The global reference of web store.
     * @param sessionTrackingId    Session and track id of the profil ( temporary session)
     * @param clientIP       IP address of the client connected to the web server
     * @param extendedAuthentication true to use the extended authentication
     * @param xmlMessage     Optional XML message
     * @param merchantInfo   Optional merchant specific information
     * @param useTGP         true to use TGP
     * @return                 a Url for authenticating the client
     * @exception ServiceNotAvailableException when the request to the server fails
     * @exception NullParameterException when some mandatory parameters are null or empty
     */
    private static String getAuthenticationUrl(
        int merchantCallingMode,
        String globalRef,
        String sessionTrackingId,
        String clientIP,
        boolean extendedAuthentication,
        String xmlMessage,
        String merchantInfo,
        boolean useTGP)
        throws ServiceNotAvailableException, NullParameterException
    {
        // Basic verification
        if (((globalRef == null || globalRef.trim().equals("")) && merchantCallingMode != 2) ||
            sessionTrackingId == null ||
            sessionTrackingId.trim().equals("") ||
            clientIP == null ||
            clientIP.trim().equals("")) {
            throw new NullParameterException();
        }

        if (globalRef.equals(DemoGateway.GLOBAL_REF))
        {
            return DemoGateway.getAuthenticationUrl(sessionTrackingId, merchantCallingMode, clientIP, extendedAuthentication);
        }

        //dans le cas ou la profil n'existe pas, il faut la creer
        if (ClientContextRegistry.clientContexts().get(sessionTrackingId) == null)
        {
            ClientContext clientContext = new ClientContext();
            clientContext.setMerchantCallingMode(merchantCallingMode);
            ClientContextRegistry.clientContexts().put(sessionTrackingId,clientContext );
        }

        // Booleans are passed into the request as the literal strings "true" and "false".
        String extendedAuthenticationString = (extendedAuthentication) ? "true" : "false";
        String useTGPString                 = (useTGP) ? "true" : "false";

        // XML request construction
        String xmlRequest = instance.buildAuthenticationRequest(
            globalRef,
            sessionTrackingId,
            clientIP,
            merchantCallingMode,
            extendedAuthenticationString,
            xmlMessage,
            merchantInfo,
            useTGPString);

        Object object = null;
        try
        {
            Logger.log(6, instance + ".getAuthenticationUrl()", "New XML request  = " + xmlRequest);

            // The registry context is passed to the send call, so that call can work on the same
            // object as later lookups by sessionTrackingId.
            object = ClientContextRegistry.clientContexts().get(sessionTrackingId);
            return (String)instance.sendXmlRequest(
                true,
                xmlRequest,
                object);

        } catch (Exception e)
        {
            // Any failure is logged and turned into ServiceNotAvailableException. The original
            // exception is not rethrown.
            Logger.log(4,
                instance + ".getAuthenticationUrl()",
                e.toString(), e);
            throw new ServiceNotAvailableException();
        }
    }

    /**
     * This method generates an URL to authenticate the client.
     *
     * @param globalRef      The global reference of web store.
     * @param sessionTrackingId    Session and track id of the profil ( temporary session)
     * @param clientIP       IP address of the client connected to the web server
     *
     * @return                 Return an URL to authenticate the client
     * @exception ServiceNotAvailableException when the request to the server fails
     * @exception NullParameterException Some mandatory parameters are null or empty
     */
    public static String getAuthenticationUrl(
        String globalRef,
        String sessionTrackingId,
        String clientIP)
        throws ServiceNotAvailableException, NullParameterException
    {
        Logger.log(globalRef,
            sessionTrackingId,
            6,
            instance + ".getAuthenticationUrl(" + globalRef + "," + sessionTrackingId + "," +
            clientIP + ")",
            "");

        // The three public variants all use calling mode 1 and differ only in the extended
        // authentication and TGP flags.
        return getAuthenticationUrl(
            1,
            globalRef,
            sessionTrackingId,
            clientIP,
            false,
            null,
            null,
            false);
    }

    /**
     * This method generates an URL to authenticate the client with the extended authentication.
     *
     * @param globalRef      The global reference of web store.
     * @param sessionTrackingId    Session and track id of the profil ( temporary session)
     * @param clientIP       IP address of the client connected to the web server
     * @return                           Return an URL to authenticate the client
     * @exception ServiceNotAvailableException when the request to the server fails
     * @exception NullParameterException Some mandatory parameters are null or empty
     */
    public static String getAuthenticationUrlEnhancedProfil(
        String globalRef,
        String sessionTrackingId,
        String clientIP)
        throws ServiceNotAvailableException, NullParameterException
    {
        Logger.log(globalRef,
            sessionTrackingId,
            6,
            instance + ".getAuthenticationUrlEnhancedProfil(" + globalRef + "," + sessionTrackingId + "," +
            clientIP + ")",
            "");

        return getAuthenticationUrl(
            1,
            globalRef,
            sessionTrackingId,
            clientIP,
            true,
            null,
            null,
            false);
    }

    /**
     * This method generates an URL to authenticate the client using TGP.
     *
     * @param globalRef      The global reference of web store.
     * @param sessionTrackingId    Session and track id of the profil ( temporary session)
     * @param clientIP       IP address of the client connected to the web server
     *
     * @return               URL for authentication
     * @exception ServiceNotAvailableException when the request to the server fails
     * @exception NullParameterException Some mandatory parameters are null or empty
     */
    public static String getAuthenticationUrlEnhancedProfilTGP(
        String globalRef,
        String sessionTrackingId,
        String clientIP)
        throws ServiceNotAvailableException, NullParameterException
    {
        Logger.log(globalRef,
            sessionTrackingId,
            6,
            instance + ".getAuthenticationUrlEnhancedProfilTGP(" + globalRef + "," + sessionTrackingId + "," +
            clientIP + ")",
            "");

        return getAuthenticationUrl(
            1,
            globalRef,
            sessionTrackingId,
            clientIP,
            true,
            null,
            null,
            true);
    }
}
