package itlm.directkit;

import itlm.common.ErrorDescriptions;
import itlm.directkit.response.XmlResponse;
import itlm.invoice.InvoiceItem;
import itlm.logging.Logger;
import itlm.types.AuthorisationTypes;
import itlm.util.PendingMap;
import itlm.util.RandomBytes;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DirectKit
{
    /**
     * Shared instance on which all static entry points call their helper methods; it is also
     * printed as the prefix of every log line.
     */
    private static transient DirectKit instance;

    private static int defaultMode = 1;
    private static int maxLength = 16;

    /**
     * This is the major part of the version number, 1 in version 1.3.
     */
    private static int majorVersion = 1;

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
        Constants.initDirectKit("DirectKit");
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
        Invoice invoice = (Invoice) CollectingTask.getDdPendings().get(sessionTrackingId);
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
        double epsilon               = 0.01 * quantity;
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
        if (globalRef.equals(DemoGateway.DEMO_STORE_ID))
        {
            // The demo store never builds or sends an XML request.
            return DemoGateway.cancelAuthorisation(globalRef, TXId);
        }
        else
        {
            // Only the store reference and transaction id are filled in. The trailing true marks
            // the request as a cancellation.
            String xmlRequest =
                instance.buildDaRequest(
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

        IdRecord context = (IdRecord) CollectingTask.getKidClientContexts().get(sessionTrackingId);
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

        ClientContext context = (ClientContext) CollectingTask.getClientContexts().get(sessionTrackingId);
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
     * @param backUrl        URL the client is sent back to once authenticated
     * @param extendedAuthentication true to use the extended authentication
     * @param wlIdpUrl       Optional URL of the WLP identity provider
     * @param wlIdpKey       Optional key of the WLP identity provider
     * @param useTGP         true to use TGP
     * @return                 a Url for authenticating the client
     * @exception ServiceNotAvailableException when the request to the server fails
     * @exception NullParameterException when some mandatory parameters are null or empty
     */
    private static String getAuthenticationUrl(
        int merchantCallingMode,
        String globalRef,
        String sessionTrackingId,
        String backUrl,
        boolean extendedAuthentication,
        String wlIdpUrl,
        String wlIdpKey,
        boolean useTGP)
        throws ServiceNotAvailableException, NullParameterException
    {
        // Basic verification
        if (((globalRef == null || globalRef.trim().equals("")) && merchantCallingMode != 2) ||
            sessionTrackingId == null ||
            sessionTrackingId.trim().equals("") ||
            backUrl == null ||
            backUrl.trim().equals("")) {
            throw new NullParameterException();
        }

        if (globalRef.equals(DemoGateway.DEMO_STORE_ID))
        {
            return DemoGateway.getAuthenticationUrl(sessionTrackingId, merchantCallingMode, backUrl, extendedAuthentication);
        }

        //dans le cas ou la profil n'existe pas, il faut la creer
        if (CollectingTask.getClientContexts().get(sessionTrackingId) == null)
        {
            ClientContext clientContext = new ClientContext();
            clientContext.setMerchantCallingMode(merchantCallingMode);
            CollectingTask.getClientContexts().put(sessionTrackingId,clientContext );
        }

        // Booleans are passed into the request as the literal strings "true" and "false".
        String extendedAuthenticationString = (extendedAuthentication) ? "true" : "false";
        String useTGPString                 = (useTGP) ? "true" : "false";

        // XML request construction
        String xmlRequest = instance.buildAuthenticationRequest(
            globalRef,
            sessionTrackingId,
            backUrl,
            merchantCallingMode,
            extendedAuthenticationString,
            wlIdpUrl,
            wlIdpKey,
            useTGPString);

        Object object = null;
        try
        {
            Logger.log(6, instance + ".getAuthenticationUrl()", "New XML request  = " + xmlRequest);

            // The registry context is passed to the send call, so that call can work on the same
            // object as later lookups by sessionTrackingId.
            object = CollectingTask.getClientContexts().get(sessionTrackingId);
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
     * @param backUrl        URL the client is sent back to once authenticated
     *
     * @return                 Return an URL to authenticate the client
     * @exception ServiceNotAvailableException when the request to the server fails
     * @exception NullParameterException Some mandatory parameters are null or empty
     */
    public static String getAuthenticationUrl(
        String globalRef,
        String sessionTrackingId,
        String backUrl)
        throws ServiceNotAvailableException, NullParameterException
    {
        Logger.log(globalRef,
            sessionTrackingId,
            6,
            instance + ".getAuthenticationUrl(" + globalRef + "," + sessionTrackingId + "," +
            backUrl + ")",
            "");

        // The three public variants all use calling mode 1 and differ only in the extended
        // authentication and TGP flags.
        return getAuthenticationUrl(
            1,
            globalRef,
            sessionTrackingId,
            backUrl,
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
     * @param backUrl        URL the client is sent back to once authenticated
     * @return                           Return an URL to authenticate the client
     * @exception ServiceNotAvailableException when the request to the server fails
     * @exception NullParameterException Some mandatory parameters are null or empty
     */
    public static String getAuthenticationUrlEnhancedProfil(
        String globalRef,
        String sessionTrackingId,
        String backUrl)
        throws ServiceNotAvailableException, NullParameterException
    {
        Logger.log(globalRef,
            sessionTrackingId,
            6,
            instance + ".getAuthenticationUrlEnhancedProfil(" + globalRef + "," + sessionTrackingId + "," +
            backUrl + ")",
            "");

        return getAuthenticationUrl(
            1,
            globalRef,
            sessionTrackingId,
            backUrl,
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
     * @param backUrl        URL the client is sent back to once authenticated
     *
     * @return               URL for authentication
     * @exception ServiceNotAvailableException when the request to the server fails
     * @exception NullParameterException Some mandatory parameters are null or empty
     */
    public static String getAuthenticationUrlEnhancedProfilTGP(
        String globalRef,
        String sessionTrackingId,
        String backUrl)
        throws ServiceNotAvailableException, NullParameterException
    {
        Logger.log(globalRef,
            sessionTrackingId,
            6,
            instance + ".getAuthenticationUrlEnhancedProfilTGP(" + globalRef + "," + sessionTrackingId + "," +
            backUrl + ")",
            "");

        return getAuthenticationUrl(
            1,
            globalRef,
            sessionTrackingId,
            backUrl,
            true,
            null,
            null,
            true);
    }

    public static String getAuthenticationUrlEnhancedProfilWLP(String storeId, String sessionId, String returnUrl, String wlIdpUrl, String wlIdpKey)
        throws ServiceNotAvailableException, NullParameterException {
        Logger.log(storeId, sessionId, 6, new StringBuffer().append(instance).append(".getAuthenticationUrlEnhancedProfilWLP(").append(storeId).append(",").append(sessionId).append(",").append(returnUrl).append(",").append(wlIdpUrl).append(")").toString(), "");
        // The key is required but is left out of the log line above, which records only the URL.
        if (wlIdpUrl == null || wlIdpUrl.trim().equals("") || wlIdpKey == null || wlIdpKey.trim().equals("")) throw new NullParameterException();
        return getAuthenticationUrl(1, storeId, sessionId, returnUrl, true, wlIdpUrl, wlIdpKey, false);
    }

    public static String getAuthenticationUrlForMerchant(String sessionId, String returnUrl) throws ServiceNotAvailableException, NullParameterException {
        return getAuthenticationUrl(2, "", sessionId, returnUrl, false, null, null, false);
    }

    public static String getAuthenticationUrlTGP(String storeId, String sessionId, String returnUrl) throws ServiceNotAvailableException, NullParameterException {
        Logger.log(storeId, sessionId, 6, new StringBuffer().append(instance).append(".getAuthenticationUrlTGP(").append(storeId).append(",").append(sessionId).append(",").append(returnUrl).append(")").toString(), "");
        return getAuthenticationUrl(1, storeId, sessionId, returnUrl, false, null, null, true);
    }

    public static String getAuthenticationUrlWLP(String storeId, String sessionId, String returnUrl, String wlIdpUrl, String wlIdpKey)
        throws ServiceNotAvailableException, NullParameterException {
        Logger.log(storeId, sessionId, 6, new StringBuffer().append(instance).append(".getAuthenticationUrlWLP(").append(storeId).append(",").append(sessionId).append(",").append(returnUrl).append(",").append(wlIdpUrl).append(")").toString(), "");
        // Both the identity-provider URL and key must be non-blank before any URL is built.
        if (wlIdpUrl == null || wlIdpUrl.trim().equals("") || wlIdpKey == null || wlIdpKey.trim().equals("")) throw new NullParameterException();
        return getAuthenticationUrl(1, storeId, sessionId, returnUrl, false, wlIdpUrl, wlIdpKey, false);
    }

    public static int getAuthorisationError(String storeId, String sessionId, String daReference)
        throws NullParameterException, NoSuchAuthorisationRequestException, InvalidStoreIdException, InvalidSessionTrackingIdException {
        Logger.log(storeId, sessionId, 6, new StringBuffer().append(instance).append(".getAuthorisationError(").append(storeId).append(",").append(sessionId).append(",").append(daReference).append(")").toString(), "");
        // Unlike getAuthorisationReference, daReference may be blank here; only storeId and
        // sessionId are mandatory.
        if (storeId == null || storeId.trim().equals("") || sessionId == null || sessionId.trim().equals("")) throw new NullParameterException();
        DaPending req;
        // Without a reference, the pending authorisation is looked up by sessionId; with one, by
        // the reference, so the same map is searched with either key.
        if (daReference == null || daReference.trim().equals("")) {
            req = (DaPending) CollectingTask.getDaPendings().get(sessionId);
        } else {
            req = (DaPending) CollectingTask.getDaPendings().get(daReference);
        }
        if (req == null) {
            Logger.log(storeId, sessionId, 4, new StringBuffer().append(instance).append(".getAuthorisationError()").toString(), new StringBuffer().append("no daPending for urlRedirect = ").append(daReference).toString());
            throw new NoSuchAuthorisationRequestException();
        }
        // The store is compared before the session, so a request that matches neither reports
        // InvalidStoreIdException.
        if (!req.getStoreId().equals(storeId)) throw new InvalidStoreIdException();
        if (!req.getSessionId().equals(sessionId)) throw new InvalidSessionTrackingIdException();
        int error = req.getError();
        Logger.log(storeId, sessionId, 6, new StringBuffer().append(instance).append(".getAuthorisationError()").toString(), new StringBuffer().append("response=").append(error).toString());
        return error;
    }

    public static String getAuthorisationReference(String storeId, String sessionId, String daReference)
        throws NullParameterException, NoSuchAuthorisationRequestException, InvalidStoreIdException, InvalidSessionTrackingIdException {
        Logger.log(storeId, sessionId, 6, new StringBuffer().append(instance).append(".getAuthorisationReference(").append(storeId).append(",").append(sessionId).append(",").append(daReference).append(")").toString(), "");
        // All three identifiers are mandatory because the lookup below is only by daReference.
        if (storeId == null || storeId.trim().equals("") || sessionId == null || sessionId.trim().equals("") || daReference == null || daReference.trim().equals("")) throw new NullParameterException();
        DaPending daPending = (DaPending) CollectingTask.getDaPendings().get(daReference);
        if (daPending == null) {
            Logger.log(storeId, sessionId, 4, new StringBuffer().append(instance).append(".getAuthorisationReference() no daPending for urlRedirect = ").append(daReference).toString(), "");
            throw new NoSuchAuthorisationRequestException();
        }
        // A reference found under another store or session is refused, so one caller never reads
        // another's reference.
        if (!daPending.getStoreId().equals(storeId)) throw new InvalidStoreIdException();
        if (!daPending.getSessionId().equals(sessionId)) throw new InvalidSessionTrackingIdException();
        String ref = daPending.getReference();
        Logger.log(storeId, sessionId, 6, new StringBuffer().append(instance).append(".getAuthorisationReference() response=").append(ref).toString(), "");
        return ref;
    }

    public static String getAuthorisationUrl(String storeId, String clientId, double amount, String currencyIsoCode, String specialBillingType, String returnUrl)
        throws ServiceNotAvailableException, NullParameterException, InvalidParameterException {
        Logger.log(storeId, clientId, 6, new StringBuffer().append(instance).append(".getAuthorisationUrl(").append(storeId).append(",").append(clientId).append(",").append(amount).append(",").append(currencyIsoCode).append(",").append(specialBillingType).append(",").append(returnUrl).append(")").toString(), "");
        return getAuthorisationUrl(storeId, clientId, amount, currencyIsoCode, specialBillingType, returnUrl, "", null, null, null, null, null);
    }

    private static String getAuthorisationUrl(String storeId, String clientId, double amount, String currencyIsoCode, String specialBillingType, String returnUrl, String orderNumber, String address1, String address2, String postalCode, String city, String countryCode)
        throws ServiceNotAvailableException, NullParameterException, InvalidParameterException {
        if (storeId == null || storeId.trim().equals("") || clientId == null || clientId.trim().equals("") || specialBillingType == null || specialBillingType.trim().equals("") || currencyIsoCode == null || currencyIsoCode.trim().equals("") || returnUrl == null || returnUrl.trim().equals("")) throw new NullParameterException();
        // The amount checks below all use the rounded value, not the caller's raw amount, and zero
        // is rejected along with negatives.
        double roundedAmount = roundToCents(amount);
        if (roundedAmount <= 0) {
            Logger.log(storeId, clientId, 4, new StringBuffer().append(instance).append(".getAuthorisationURL(").append(storeId).append(",").append(clientId).append(", ").append(roundedAmount).append(",").append(currencyIsoCode).append(",").append(specialBillingType).append(",").append(returnUrl).append(",").append(orderNumber).append(",").append(address1).append(",").append(address2).append(",").append(postalCode).append(",").append(city).append(",").append(countryCode).append(")").toString(), "InvalidParameterException");
            throw new InvalidParameterException("Amount < 0");
        }
        if (roundedAmount > Constants.maxAmount) {
            Logger.log(storeId, clientId, 4, new StringBuffer().append(instance).append(".getAuthorisationURL(").append(storeId).append(",").append(clientId).append(", ").append(roundedAmount).append(",").append(currencyIsoCode).append(",").append(specialBillingType).append(",").append(returnUrl).append(",").append(orderNumber).append(",").append(address1).append(",").append(address2).append(",").append(postalCode).append(",").append(city).append(",").append(countryCode).append(")").toString(), "InvalidParameterException");
            throw new InvalidParameterException("Amount exceed max value");
        }
        // Only the private overload reaches this check, and every caller passes "" rather than
        // null when there is no order number, so orderNumber must never be null here; the
        // 38-character limit applies after the blank check done by the order-number entry points.
        if (orderNumber.length() > 38) {
            Logger.log(storeId, clientId, 4, new StringBuffer().append(instance).append(".getAuthorisationURL(").append(storeId).append(",").append(clientId).append(", ").append(roundedAmount).append(",").append(currencyIsoCode).append(",").append(specialBillingType).append(",").append(returnUrl).append(",").append(orderNumber).append(",").append(address1).append(",").append(address2).append(",").append(postalCode).append(",").append(city).append(",").append(countryCode).append(")").toString(), "InvalidParameterException");
            throw new InvalidParameterException("orderNumber exceed max size");
        }
        // The demo store returns before the cart-type mapping, so for it any non-blank
        // specialBillingType is accepted and no remote request is sent.
        if (storeId.equals(DemoGateway.DEMO_STORE_ID)) {
            return DemoGateway.getDemoAuthorisationUrl(clientId, roundedAmount, currencyIsoCode, specialBillingType, returnUrl, orderNumber);
        }
        int special = 0;
        // The comparisons are exact and case-sensitive; if two configured names were equal, the
        // later assignment would win.
        if (specialBillingType.equals(Constants.DIGITAL_CART_NAME)) special = Constants.DIGITAL_CART_CODE;
        if (specialBillingType.equals(Constants.PHYSICAL_CART_NAME)) special = Constants.PHYSICAL_CART_CODE;
        if (specialBillingType.equals(Constants.MIXED_CART_NAME)) special = Constants.MIXED_CART_CODE;
        if (specialBillingType.equals(Constants.UNDEFINED_CART_NAME)) special = Constants.UNDEFINED_CART_CODE;
        // A special value of 0 means specialBillingType matched none of the configured cart names,
        // so it is rejected before any request is built; if any configured cart code were itself
        // 0, that cart type would also be rejected here.
        if (special == 0) {
            Logger.log(storeId, clientId, 4, new StringBuffer().append(instance).append(".getAuthorisationUrl()").toString(), new StringBuffer().append("Unknown typeOfGoods=").append(specialBillingType).toString());
            throw new NullParameterException();
        }
        // The built request carries the rounded amount and the numeric cart code, not the caller's
        // raw values.
        String request = instance.buildDaRequest(storeId, clientId, roundedAmount, currencyIsoCode, special, returnUrl, orderNumber, address1, address2, postalCode, city, countryCode, null, false);
        String ret = null;
        try {
            // Every failure while sending, whatever its type, reaches the caller only as
            // ServiceNotAvailableException, after the cause is logged at level 3.
            ret = (String) instance.sendXmlRequest(true, request, CollectingTask.getClientContexts().get(clientId));
            Logger.log(storeId, clientId, 7, new StringBuffer().append(instance).append(".getAuthorisationUrl()").toString(), new StringBuffer().append("response  = ").append(ret).toString());
            return ret;
        } catch (Exception e) {
            Logger.log(storeId, clientId, 3, new StringBuffer().append(instance).append(".getAuthorisationUrl()").toString(), new StringBuffer().append("").append(e.toString()).toString(), e);
            throw new ServiceNotAvailableException();
        }
    }

    public static String getAuthorisationUrlWithDeliveryAddress(String storeId, String clientId, double amount, String currencyIsoCode, String specialBillingType, String returnUrl, String address1, String address2, String postalCode, String city, String countryCode)
        throws ServiceNotAvailableException, NullParameterException, InvalidParameterException {
        Logger.log(storeId, clientId, 6, new StringBuffer().append(instance).append(".getAuthorisationUrlWithDeliveryAddress(").append(storeId).append(",").append(clientId).append(",").append(amount).append(",").append(currencyIsoCode).append(",").append(specialBillingType).append(",").append(returnUrl).append(",").append(address1).append(",").append(address2).append(",").append(postalCode).append(",").append(city).append(",").append(countryCode).append(")").toString(), "");
        if (address1 == null || postalCode == null || city == null || countryCode == null || address1.trim().equals("") || postalCode.trim().equals("") || city.trim().equals("") || countryCode.trim().equals("")) throw new NullParameterException();
        // Delivery limits are 255 characters for address1, 10 for postalCode, 50 for city and 2
        // for countryCode; lengths are counted on the untrimmed values.
        if (address1.length() > 255 || postalCode.length() > 10 || city.length() > 50 || countryCode.length() > 2) {
            Logger.log(storeId, clientId, 4, new StringBuffer().append(instance).append(".getAuthorisationUrlWithDeliveryAddress()").toString(), "InvalidParameterException : one element of delivery address exceed max size");
            throw new InvalidParameterException();
        } else if (address2 != null && address2.length() > 255) {
            Logger.log(storeId, clientId, 4, new StringBuffer().append(instance).append(".getAuthorisationUrlWithDeliveryAddress()").toString(), "InvalidParameterException : address2 parameter of delivery address exceed max size");
            throw new InvalidParameterException();
        }
        return getAuthorisationUrl(storeId, clientId, amount, currencyIsoCode, specialBillingType, returnUrl, "", address1, address2, postalCode, city, countryCode);
    }

    public static String getAuthorisationUrlWithOrderNumber(String storeId, String clientId, double amount, String currencyIsoCode, String specialBillingType, String returnUrl, String orderNumber)
        throws ServiceNotAvailableException, NullParameterException, InvalidParameterException {
        Logger.log(storeId, clientId, 6, new StringBuffer().append(instance).append(".getAuthorisationUrlWithOrderNumber(").append(storeId).append(",").append(clientId).append(",").append(amount).append(",").append(currencyIsoCode).append(",").append(specialBillingType).append(",").append(returnUrl).append(",").append(orderNumber).append(")").toString(), "");
        if (orderNumber == null || orderNumber.trim().equals("")) throw new NullParameterException();
        return getAuthorisationUrl(storeId, clientId, amount, currencyIsoCode, specialBillingType, returnUrl, orderNumber, null, null, null, null, null);
    }

    public static String getAuthorisationUrlWithOrderNumberWDA(String storeId, String clientId, double amount, String currencyIsoCode, String specialBillingType, String returnUrl, String orderNumber, String address1, String address2, String postalCode, String city, String countryCode)
        throws ServiceNotAvailableException, NullParameterException, InvalidParameterException {
        Logger.log(storeId, clientId, 6, new StringBuffer().append(instance).append(".getAuthorisationUrlWithOrderNumberWDA(").append(storeId).append(",").append(clientId).append(",").append(amount).append(",").append(currencyIsoCode).append(",").append(specialBillingType).append(",").append(returnUrl).append(",").append(orderNumber).append(",").append(address1).append(",").append(address2).append(",").append(postalCode).append(",").append(city).append(",").append(countryCode).append(")").toString(), "");
        if (orderNumber == null || orderNumber.trim().equals("")) throw new NullParameterException();
        if (address1 == null || postalCode == null || city == null || countryCode == null || address1.trim().equals("") || postalCode.trim().equals("") || city.trim().equals("") || countryCode.trim().equals("")) throw new NullParameterException();
        // Same delivery-address limits as getAuthorisationUrlWithDeliveryAddress, checked after
        // the order number is known to be non-blank.
        if (address1.length() > 255 || postalCode.length() > 10 || city.length() > 50 || countryCode.length() > 2) {
            Logger.log(storeId, clientId, 4, new StringBuffer().append(instance).append(".getAuthorisationUrlWithOrderNumberWDA()").toString(), "InvalidParameterException : one element of delivery address exceed max size");
            throw new InvalidParameterException();
        } else if (address2 != null && address2.length() > 255) {
            Logger.log(storeId, clientId, 4, new StringBuffer().append(instance).append(".getAuthorisationUrlWithOrderNumberWDA()").toString(), "InvalidParameterException : address2 parameter of delivery address exceed max size");
            throw new InvalidParameterException();
        }
        return getAuthorisationUrl(storeId, clientId, amount, currencyIsoCode, specialBillingType, returnUrl, orderNumber, address1, address2, postalCode, city, countryCode);
    }

    public static String getBillingAddress1(String storeId, String sessionId) throws InvalidStoreIdException, InvalidSessionTrackingIdException, NoSuchProfilException {
        // Each profile getter differs only in the name it logs and the numeric field code it
        // passes to queryProfil; keep name and code paired when adding getters.
        return instance.queryProfil("getBillingAddress1", 10011, storeId, sessionId);
    }

    public static String getBillingAddress2(String storeId, String sessionId) throws InvalidStoreIdException, InvalidSessionTrackingIdException, NoSuchProfilException {
        return instance.queryProfil("getBillingAddress2", 10012, storeId, sessionId);
    }

    public static String getCompanyBillingPeriod(String storeId, String sessionId) throws InvalidStoreIdException, InvalidSessionTrackingIdException, NoSuchProfilException {
        return instance.queryProfil("getCompanyBillingPeriod", 10003, storeId, sessionId);
    }

    public static String getCompanyName(String storeId, String sessionId) throws InvalidStoreIdException, InvalidSessionTrackingIdException, NoSuchProfilException {
        return instance.queryProfil("getCompanyName", 10006, storeId, sessionId);
    }

    public static String getCompanyPaymentCondition(String storeId, String sessionId) throws InvalidStoreIdException, InvalidSessionTrackingIdException, NoSuchProfilException {
        return instance.queryProfil("getCompanyPaymentCondition", 10004, storeId, sessionId);
    }

    public static String getCompanySiretNumber(String storeId, String sessionId) throws InvalidStoreIdException, InvalidSessionTrackingIdException, NoSuchProfilException {
        return instance.queryProfil("getCompanySiretNumber", 10007, storeId, sessionId);
    }

    public static String getCompanyTcproAccount(String storeId, String sessionId) throws InvalidStoreIdException, InvalidSessionTrackingIdException, NoSuchProfilException {
        return instance.queryProfil("getCompanyTcproAccount", 10008, storeId, sessionId);
    }

    public static String getCompanyVatNumber(String storeId, String sessionId) throws InvalidStoreIdException, InvalidSessionTrackingIdException, NoSuchProfilException {
        return instance.queryProfil("getCompanyVatNumber", 10005, storeId, sessionId);
    }

    public static String getCountryCodeBillingAddress(String storeId, String sessionId) throws InvalidStoreIdException, InvalidSessionTrackingIdException, NoSuchProfilException {
        return instance.queryProfil("getCountryCodeBillingAddress", 10017, storeId, sessionId);
    }

    public static String getCountryCodeDeliveryAddress(String storeId, String sessionId) throws InvalidStoreIdException, InvalidSessionTrackingIdException, NoSuchProfilException {
        return instance.queryProfil("getCountryCodeDeliveryAddress", 10018, storeId, sessionId);
    }

    public static String getDeliveryAddress1(String storeId, String sessionId) throws InvalidStoreIdException, InvalidSessionTrackingIdException, NoSuchProfilException {
        return instance.queryProfil("getDeliveryAddress1", 10000, storeId, sessionId);
    }

    public static String getDeliveryAddress2(String storeId, String sessionId) throws InvalidStoreIdException, InvalidSessionTrackingIdException, NoSuchProfilException {
        return instance.queryProfil("getDeliveryAddress2", 10001, storeId, sessionId);
    }

    public static String getEMailAddress(String storeId, String sessionId) throws InvalidStoreIdException, InvalidSessionTrackingIdException, NoSuchProfilException {
        return instance.queryProfil("getEMailAddress", 10021, storeId, sessionId);
    }

    public static int getEnhancedProfil(String storeId, String sessionId) throws InvalidStoreIdException, InvalidSessionTrackingIdException, ServiceNotAvailableException, NoSuchProfilException {
        Logger.log(storeId, sessionId, 6, new StringBuffer().append(instance).append(".getEnhancedProfil(").append(storeId).append(",").append(sessionId).append(")").toString(), "");
        if (storeId == null || storeId.trim().equals("")) {
            Logger.log(storeId, sessionId, 4, new StringBuffer().append(instance).append(".getEnhancedProfil()").toString(), "InvalidStoreIdException");
            throw new InvalidStoreIdException();
        }
        if (sessionId == null || sessionId.trim().equals("")) {
            Logger.log(storeId, sessionId, 4, new StringBuffer().append(instance).append(".getEnhancedProfil()").toString(), "InvalidSessionTrackingIdException");
            throw new InvalidSessionTrackingIdException();
        }
        // Client contexts are looked up by sessionId here, while the authorisation path looks them
        // up by clientId.
        ClientContext context = (ClientContext) CollectingTask.getClientContexts().get(sessionId);
        if (context == null) {
            Logger.log(storeId, sessionId, 4, new StringBuffer().append(instance).append(".getEnhancedProfil()").toString(), "NoSuchProfilException");
            throw new NoSuchProfilException("No context for client");
        }
        // This check comes before the demo-store check, so a context without an enhanced profile
        // yields 0 even for the demo store.
        if (context.hasNoEnhancedProfil()) return 0;
        if (storeId.equals(DemoGateway.DEMO_STORE_ID)) return DemoGateway.getDemoEnhancedProfil(sessionId);
        String request = instance.buildEnhancedProfilRequest(storeId, sessionId);
        String ret = null;
        try {
            ret = (String) instance.sendXmlRequest(true, request, context);
        } catch (Exception e) {
            Logger.log(storeId, sessionId, 3, new StringBuffer().append(instance).append(".getEnhancedProfil()").toString(), new StringBuffer().append("").append(e.toString()).toString(), e);
            throw new ServiceNotAvailableException();
        }
        Logger.log(storeId, sessionId, 7, new StringBuffer().append(instance).append(".getEnhancedProfil()").toString(), new StringBuffer().append("response=").append(ret).toString());
        // Parsing happens outside the try block, so a non-numeric response escapes as
        // NumberFormatException instead of ServiceNotAvailableException.
        return Integer.parseInt(ret);
    }

    public static String getErrorDescription(String storeId, String sessionId, int errNum) throws InvalidStoreIdException, InvalidSessionTrackingIdException {
        Logger.log(storeId, sessionId, 6, new StringBuffer().append(instance).append(".getErrorDescription()").toString(), new StringBuffer().append("errorNumber=").append(errNum).toString());
        if (storeId == null || storeId.trim().equals("")) throw new InvalidStoreIdException();
        if (sessionId == null || sessionId.trim().equals("")) throw new InvalidSessionTrackingIdException();
        // Error numbers are looked up as decimal strings, for example 42 as "42"; ErrorCodes is
        // tried first, then ErrorDescriptions, and null is returned when neither has the key.
        String errorMessage = (String) ErrorCodes.messages.get(new StringBuffer().append("").append(errNum).toString());
        if (errorMessage == null) errorMessage = (String) ErrorDescriptions.DESCRIPTIONS.get(new StringBuffer().append("").append(errNum).toString());
        Logger.log(storeId, sessionId, 6, new StringBuffer().append(instance).append(".getErrorDescription()").toString(), new StringBuffer().append("response=").append(errorMessage).toString());
        return errorMessage;
    }

    public static String getFirstName(String storeId, String sessionId) throws InvalidStoreIdException, InvalidSessionTrackingIdException, NoSuchProfilException {
        return instance.queryProfil("getFirstName", 10015, storeId, sessionId);
    }

  
  
  

  /**
   * Return the init URL for a client context, with the request parameters appended to it.
   * 
   * @param merchantId
   *          stored in the client context
   * @param id
   *          client context identifier, sent as the ID parameter
   * @param serviceCode
   *          sent as the serviceCode parameter
   * @param serviceName
   *          sent as the serviceName parameter
   * @param defaultUrl
   *          sent as the url parameter
   * @param errorUrl
   *          optional, sent as the errorUrl parameter
   * @param endUrl
   *          optional, sent as the endUrl parameter
   * @return the init URL, or null if the server returned none
   * @throws NullParameterException
   *           if merchantId, id, serviceCode, serviceName or defaultUrl is null or empty
   * @throws NoSuchContextException
   *           if there is no context for the id
   * @throws ServiceNotAvailableException
   *           if an error occurred during processing
   * @throws RequestAlreadyCalledException
   *           if the init URL was already requested for this context
   */
  public static String getInitUrl(String merchantId, String id, String serviceCode, String serviceName,
      String defaultUrl, String errorUrl, String endUrl) throws NullParameterException, ServiceNotAvailableException,
      NoSuchContextException, RequestAlreadyCalledException {

    // Logs the call with all parameters before validation, so null values appear as "null" in the
    // log.
    Logger.log(serviceCode, id, 7,
        instance + ".getInitUrl(" + merchantId + "," + id + "," + serviceCode + "," + serviceName + ","
            + defaultUrl + "," + errorUrl + "," + endUrl + ")", "");

    // All five required parameters are checked after trimming, so a value of only spaces counts as
    // missing; errorUrl and endUrl may be null.
    if ((id == null) || ((id.trim()).equals("")) || (merchantId == null) || ((merchantId.trim()).equals(""))
        || (serviceCode == null) || ((serviceCode.trim()).equals("")) || (serviceName == null)
        || ((serviceName.trim()).equals("")) || (defaultUrl == null) || ((defaultUrl.trim()).equals(""))) {
      Logger.log(serviceCode, id, 4, instance + ".getInitUrl()", " NullParameterException");
      throw new NullParameterException();
    }
    // The context must already exist in the registry; this method never creates one.
    final IdRecord idRecord = (IdRecord) CollectingTask.getKidClientContexts().get(id);
    if (idRecord == null) {
      Logger.log(serviceCode, id, 4, instance + ".getInitUrl()", "NoSuchContextException");
      throw new NoSuchContextException();
    }
    // The check and the flag below are one step for this context.
    synchronized (idRecord) {
    if (idRecord.isRequestCalled() == true) {
      Logger.log(serviceCode, id, 4, instance + ".getInitUrl()", "RequestAlreadyCalledException");
      throw new RequestAlreadyCalledException();
    }
    idRecord.setMerchantId(merchantId);
    idRecord.setServiceCode(serviceCode);
    idRecord.setServiceName(serviceName);
    // The flag is set before any server call so a second concurrent or repeated call fails with
    // RequestAlreadyCalledException; every failure path that throws ServiceNotAvailableException
    // clears it again.
    idRecord.setRequestCalled(true);
    }
    String redirectionUrl = null;
    boolean isHttps = false;

    // In stub mode the redirection URL and the HTTPS flag come from bouchon.properties in the
    // user's home directory instead of the server; a missing file or key only logs and falls
    // through to the empty check below.
    if (Constants.plugged) {
      //get server address from config file (for bouchon)
      Properties props = new Properties();
      try (FileInputStream in = new FileInputStream(System.getProperty("user.home") + File.separator + "bouchon.properties")) {
        props.load(in);
        redirectionUrl = props.getProperty("urlReturn");
        isHttps = Boolean.valueOf(props.getProperty("sessionStarted")).booleanValue();  
      } catch (Exception ex) {
        Logger.log(serviceCode, id, 3, instance + "getInitUrl", "" + ex.toString(), ex);
      }
      // An absent or empty urlReturn resets the request flag before throwing, so the caller may
      // ask for the init URL again on the same context.
      if ((redirectionUrl == null) || (redirectionUrl.equals(""))) {
        idRecord.setRequestCalled(false);
        Logger.log(serviceCode, id, 4, instance + ".getInitUrl()", "ServiceNotAvailableException");
        throw new ServiceNotAvailableException();
      }
    } else {
      String msg = null;
      try {
        msg = instance.buildInitUrlRequest(merchantId, id, serviceCode, serviceName, defaultUrl, errorUrl,
            endUrl);
        redirectionUrl = (String) instance.sendXmlRequest(false, msg, idRecord);
        // An empty server answer returns null without clearing the request flag, so this context
        // cannot request an init URL again.
        if (redirectionUrl == null || redirectionUrl.equals("")) {
          return null;
        }
      } catch (Exception ex) {
        // Any failure while building or sending the request clears the request flag so the call
        // can be retried, and surfaces only as ServiceNotAvailableException.
        idRecord.setRequestCalled(false);
        Logger.log(serviceCode, id, 4, instance + ".getInitUrl()", "" + ex.toString(), ex);
        throw new ServiceNotAvailableException();
      }
    }

    final StringBuffer response = new StringBuffer(redirectionUrl);

    // the URL is only checked and logged, it is returned even when malformed
    try {
      new URL(redirectionUrl);
    } catch (MalformedURLException mue) {
      Logger.log(serviceCode, id, 4, instance + ".getInitUrl()", "MalformedURLException : " + redirectionUrl);
    }

    // For BARE_URL contexts the redirection URL is returned as received, with no parameters
    // appended.
    if (!idRecord.getAuthorisationType().equals(AuthorisationTypes.BARE_URL)) {
      if (redirectionUrl.indexOf('?') == -1) {
        response.append("?");
      } else {
        response.append("&");
      }
      response.append("ID=");
      // Each value is URL-encoded with the platform default charset, so spaces become '+' and '&'
      // becomes "%26" and cannot break the query string.
      response.append(URLEncoder.encode(id));
      response.append("&serviceCode=");
      response.append(URLEncoder.encode(serviceCode));
      response.append("&serviceName=");
      response.append(URLEncoder.encode(serviceName));
      response.append("&url=");
      response.append(URLEncoder.encode(defaultUrl));
      // Optional URLs are appended only when non-null and non-empty; unlike the required
      // parameters, a value of only spaces is still sent.
      if ((errorUrl != null) && (!errorUrl.equals(""))) {
        response.append("&errorUrl=");
        response.append(URLEncoder.encode(errorUrl));
      }
      if ((endUrl != null) && (!endUrl.equals(""))) {
        response.append("&endUrl=");
        response.append(URLEncoder.encode(endUrl));
      }
    }

    // The context keeps the bare redirection URL, not the response with the appended parameters.
    idRecord.setRedirectionUrl(redirectionUrl);
    // The HTTPS flag is only stored in stub mode; otherwise the context keeps whatever value it
    // already had.
    if (Constants.plugged) {
      idRecord.setHttps(isHttps);
    }

    Logger.log(serviceCode, id, 6, instance + ".getInitUrl() ", " response = " + response);
    return response.toString();
  }

  /**
   * Return the error code stored in the client context after requesting the init URL.
   * 
   * @param id
   *          client context identifier
   * @return the error code
   * @throws NoSuchContextException
   *           if there is no context for the id
   * @throws NullParameterException
   *           if id is null or empty
   */
  public static int getInitUrlError(String id) throws NoSuchContextException, NullParameterException {

    Logger.log(Logger.NO_SERVICE, id, 6, instance + ".getInitUrlError(" + id + ")", "");

    // The null or blank id is rejected without logging, unlike the other entry points.
    if ((id == null) || ((id.trim()).equals(""))) {
      throw new NullParameterException();
    }
    final IdRecord idRecord = (IdRecord) CollectingTask.getKidClientContexts().get(id);
    if (idRecord == null) {
      Logger.log(Logger.NO_SERVICE, id, 4, instance + ".getInitUrlError()",
          "no client context for this id = " + id);
      throw new NoSuchContextException();
    }
    // The error code is read from the context as stored after the init URL request.
    final int response = idRecord.getErrorCode();
    Logger.log(idRecord.getAuthorisationType(), id, 6, instance + ".getInitUrlError()", "response=" + response);
    return response;
  }

  /**
   * Return the invoice number of a debit request.
   * 
   * @param storeId
   *          site identifier
   * @param oebRef
   *          debit request reference
   * @return the invoice number
   * @throws InvalidStoreIdException
   *           if storeId is null or empty
   * @throws NullParameterException
   *           if oebRef is null or empty
   * @throws NoSuchDebitRequestReferenceException
   *           if there is no debit request for oebRef
   */
  public static String getInvoiceNumber(String storeId, String oebRef) throws InvalidStoreIdException,
      NullParameterException, NoSuchDebitRequestReferenceException {

    Logger.log(storeId, Logger.NO_SESSION, 6,
        instance + ".getInvoiceNumber(" + storeId + "," + oebRef + ")", "");

    if ((storeId == null) || ((storeId.trim()).equals(""))) {
      Logger.log(storeId, Logger.NO_SESSION, 4, instance + ".getInvoiceNumber()", "InvalidStoreIdException");
      throw new InvalidStoreIdException();
    }
    // The missing-reference check runs after the store check, so a call with both missing throws
    // InvalidStoreIdException.
    if ((oebRef == null) || ((oebRef.trim()).equals(""))) {
      Logger.log(storeId, Logger.NO_SESSION, 4, instance + ".getInvoiceNumber()", "NullParametersException()"
          + " refDD = " + oebRef);
      throw new NullParameterException();
    }
    final Invoice invoice = (Invoice) (CollectingTask.getDdPendings()).get(oebRef);
    if (invoice == null) {
      Logger.log(storeId, Logger.NO_SESSION, 4, instance + ".getInvoiceNumber()",
          "NoSuchDebitRequestReferenceException");
      throw new NoSuchDebitRequestReferenceException();
    }
    final String response = invoice.getInvoiceNumber();
    Logger.log(storeId, Logger.NO_SESSION, 6, instance + ".getInvoiceNumber()", "response=" + response);
    return response;
  }

  /**
   * Returns the key of the client context.
   * 
   * @param id
   *          client context identifier
   * @return the key of the client context
   * @throws NoSuchContextException
   *           if there is no context for the id
   * @throws NullParameterException
   *           if id is null or empty
   * @throws RequestAlreadyCalledException
   *           if the context refuses to give the key
   */
  public static synchronized String getKey(String id) throws NoSuchContextException, NullParameterException,
      RequestAlreadyCalledException {

    Logger.log(Logger.NO_SERVICE, id, 7, instance + ".getKey(" + id + ")", "");

    if ((id == null) || ((id.trim()).equals(""))) {
      Logger.log(Logger.NO_SERVICE, id, 4, instance + ".getKey()", " NullParameterException");
      throw new NullParameterException();
    }

    String authorisationType = null;
    String response = null;
    final IdRecord idRecord = (IdRecord) CollectingTask.getKidClientContexts().get(id);
    if (idRecord == null) {
      Logger.log(Logger.NO_SERVICE, id, 4, instance + ".getKey()", "NoSuchContextException");
      throw new NoSuchContextException();
    }
    authorisationType = idRecord.getAuthorisationType();
    try {
      // The context itself decides whether the key may still be given and throws
      // RequestAlreadyCalledException if not; it is only logged and rethrown here.
      response = idRecord.getKey();
    } catch (RequestAlreadyCalledException raex) {
      Logger.log(authorisationType, id, 4, instance + ".getKey()", "RequestAlreadyCalledException");
      throw raex;
    }
    Logger.log(authorisationType, id, 6, instance + ".getKey()", "response = " + response);
    return response;
  }

  /**
   * e-shopper's last name from the client's profil.
   * 
   * @param storeId
   *          site identifier
   * @param idSession
   *          session identifier for a given customer
   * @return Last Name
   * @throws InvalidStoreIdException
   *           if storeId is null or empty
   * @throws InvalidSessionTrackingIdException
   *           if idSession is null or empty
   * @throws NoSuchProfilException
   *           if there is no context or no profil for the session
   */
  public static String getLastName(String storeId, String idSession) throws InvalidStoreIdException,
      InvalidSessionTrackingIdException, NoSuchProfilException {
    return instance.queryProfil("getLastName", 10016, storeId, idSession);
  }

  /**
   * Login of the client context.
   * 
   * @param storeId
   *          site identifier
   * @param idSession
   *          session identifier for a given customer
   * @return site user identifier
   * @throws InvalidStoreIdException
   *           if storeId is null or empty
   * @throws InvalidSessionTrackingIdException
   *           if idSession is null or empty
   * @throws NoSuchProfilException
   *           if there is no context or no profil for the session
   */
  public static String getLogin(String storeId, String idSession) throws InvalidStoreIdException,
      InvalidSessionTrackingIdException, NoSuchProfilException {
    return instance.queryProfil("getLogin", 10023, storeId, idSession);
  }

  protected static int getDefaultMode() {
    return defaultMode;
  }

  protected static int getMaxLength() {
    return maxLength;
  }

  protected static int getMajorVersion() {
    return majorVersion;
  }

  /**
   * Return the order number of an authorisation request.
   * 
   * @param storeId
   *          site identifier
   * @param transRef
   *          authorisation request reference
   * @return the order number
   * @throws InvalidStoreIdException
   *           if storeId is null or empty
   * @throws NullParameterException
   *           if transRef is null or empty
   * @throws NoSuchAuthorisationRequestException
   *           if there is no authorisation request for transRef
   */
  public static String getOrderNumber(String storeId, String transRef) throws InvalidStoreIdException,
      NullParameterException, NoSuchAuthorisationRequestException {

    Logger.log(storeId, Logger.NO_SESSION, 6,
        instance + ".getOrderNumber(" + storeId + "," + transRef + ")", "");

    if ((storeId == null) || ((storeId.trim()).equals(""))) {
      Logger.log(4, instance + ".getOrderNumber()", " InvalidStoreIdException");
      throw new InvalidStoreIdException();
    }
    // The exception carries "daUrl" as its message.
    if ((transRef == null) || ((transRef.trim()).equals(""))) {
      Logger.log(4, instance + ".getOrderNumber()", " NullParameterException() daUrl=" + transRef);
      throw new NullParameterException("daUrl");
    }
    final DaPending daPending =
        (DaPending) (CollectingTask.getDaPendings()).get(transRef);
    if (daPending == null) {
      Logger.log(4, instance + ".getOrderNumber()", " NoSuchAuthorisationRequestException");
      throw new NoSuchAuthorisationRequestException();
    }
    final String response = daPending.getOrderNumber();
    Logger.log(6, instance + ".getOrderNumber()", "response=" + response);
    return response;
  }

  /**
   * e-shopper's phone number from the client's profil.
   * 
   * @param storeId
   *          site identifier
   * @param idSession
   *          session identifier for a given customer
   * @return Phone number
   * @throws InvalidStoreIdException
   *           if storeId is null or empty
   * @throws InvalidSessionTrackingIdException
   *           if idSession is null or empty
   * @throws NoSuchProfilException
   *           if there is no context or no profil for the session
   */
  public static String getPhoneNumber(String storeId, String idSession) throws InvalidStoreIdException,
      InvalidSessionTrackingIdException, NoSuchProfilException {
    return instance.queryProfil("getPhoneNumber", 10022, storeId, idSession);
  }

  /**
   * ZIP Code of e-shoppers' billing address from the client's profil.
   * 
   * @param storeId
   *          site identifier
   * @param idSession
   *          session identifier for a given customer
   * @return ZIP Code
   * @throws InvalidStoreIdException
   *           if storeId is null or empty
   * @throws InvalidSessionTrackingIdException
   *           if idSession is null or empty
   * @throws NoSuchProfilException
   *           if there is no context or no profil for the session
   */
  public static String getPostalCodeBillingAddress(String storeId, String idSession) throws InvalidStoreIdException,
      InvalidSessionTrackingIdException, NoSuchProfilException {
    return instance.queryProfil("getPostalCodeBillingAddress", 10013, storeId,
        idSession);
  }

  /**
   * ZIP Code of the delivery address from the client's profil.
   * 
   * @param storeId
   *          site identifier
   * @param idSession
   *          session identifier for a given customer
   * @return ZIP Code
   * @throws InvalidStoreIdException
   *           if storeId is null or empty
   * @throws InvalidSessionTrackingIdException
   *           if idSession is null or empty
   * @throws NoSuchProfilException
   *           if there is no context or no profil for the session
   */
  public static String getPostalCodeDeliveryAddress(String storeId, String idSession)
      throws InvalidStoreIdException, InvalidSessionTrackingIdException, NoSuchProfilException {
    return instance.queryProfil("getPostalCodeDeliveryAddress", 10009,
        storeId, idSession);
  }

  /**
   * Shared body of the profil getters: validates storeId and idSession, finds the client context
   * by idSession and returns one profil field selected by its numeric code.
   */
  private String queryProfil(String msg, int field, String storeId, String idSession)
      throws InvalidStoreIdException, InvalidSessionTrackingIdException, NoSuchProfilException {

    Logger.log(storeId, idSession, 6,
        instance + "." + msg + "(" + storeId + "," + idSession + ")", "");
    if ((storeId == null) || ((storeId.trim()).equals(""))) {
      Logger.log(storeId, idSession, 4, instance + "." + msg + "()", "InvalidStoreIdException");
      throw new InvalidStoreIdException();
    }
    if ((idSession == null) || ((idSession.trim()).equals(""))) {
      Logger.log(storeId, idSession, 4, instance + "." + msg + "()",
          "InvalidSessionTrackingIdException");
      throw new InvalidSessionTrackingIdException();
    }
    final ClientContext clientContext = (ClientContext) (CollectingTask.getClientContexts()).get(idSession);
    if (null == clientContext) {
      Logger.log(storeId, idSession, 4, instance + "." + msg + "()", "NoSuchProfilException");
      throw new NoSuchProfilException("No context for client");
    }
    // A context without a profil is rejected, even for the login code that does not read from the
    // profil.
    final AuthInfo profil = clientContext.getProfil();
    if (null == profil) {
      Logger.log(storeId, idSession, 4, instance + "." + msg + "()", "NoSuchProfilException");
      throw new NoSuchProfilException("No profil for client");
    }

    // A code with no case returns the empty string rather than null, though a matched field that
    // is null is returned as null.
    String response = "";
    switch (field) {
      case 10000:
        response = profil.deliveryAddress1;
        break;
      case 10001:
        response = profil.deliveryAddress2;
        break;
      case 10003:
        response = profil.companyBillingPeriod;
        break;
      case 10004:
        response = profil.companyPaymentCondition;
        break;
      case 10005:
        response = profil.companyVatNumber;
        break;
      case 10006:
        response = profil.companyName;
        break;
      case 10007:
        response = profil.companySiretNumber;
        break;
      case 10008:
        response = profil.companyTcproAccount;
        break;
      case 10009:
        response = profil.deliveryPostalCode;
        break;
      case 10010:
        response = profil.deliveryTown;
        break;
      case 10011:
        response = profil.billingAddress1;
        break;
      case 10012:
        response = profil.billingAddress2;
        break;
      case 10013:
        response = profil.billingPostalCode;
        break;
      case 10014:
        response = profil.billingTown;
        break;
      case 10015:
        response = profil.firstName;
        break;
      case 10016:
        response = profil.lastName;
        break;
      case 10017:
        response = profil.billingCountryCode;
        break;
      case 10018:
        response = profil.deliveryCountryCode;
        break;
      case 10019:
        response = profil.userRight;
        break;
      case 10020:
        // Concatenating with "" turns the flag into its string form, e.g. "true" or "false".
        response = "" + profil.ableToModifyDeliveryAddress;
        break;
      case 10021:
        response = profil.emailAddress;
        break;
      case 10022:
        response = profil.phoneNumber;
        break;
      // This code reads the login from the client context, not the profil, but still requires a
      // profil to be present.
      case 10023:
        response = clientContext.getLogin();
        break;
      case 10029:
        response = "" + profil.identifiedByIpAddr;
        break;
      default:
        break;
    }

    Logger.log(storeId, idSession, 6, instance + "." + msg + "()", "response=" + response);
    return response;
  }

  /**
   * Type of the client's profil.
   * 
   * @param storeId
   *          site identifier
   * @param idSession
   *          session identifier for a given customer
   * @return user type
   * @throws InvalidStoreIdException
   *           if storeId is null or empty
   * @throws InvalidSessionTrackingIdException
   *           if idSession is null or empty
   * @throws NoSuchProfilException
   *           if there is no context for the session
   */
  public static int getProfilType(String storeId, String idSession) throws InvalidStoreIdException,
      InvalidSessionTrackingIdException, NoSuchProfilException {

    Logger.log(storeId, idSession, 6,
        instance + ".getProfilType(" + storeId + "," + idSession + ")", "");
    if ((storeId == null) || ((storeId.trim()).equals(""))) {
      Logger.log(storeId, idSession, 4, instance + ".getProfilType()", "InvalidStoreIdException");
      throw new InvalidStoreIdException();
    }
    if ((idSession == null) || ((idSession.trim()).equals(""))) {
      Logger.log(storeId, idSession, 4, instance + ".getProfilType()",
          "InvalidSessionTrackingIdException");
      throw new InvalidSessionTrackingIdException();
    }
    final ClientContext clientContext = (ClientContext) (CollectingTask.getClientContexts()).get(idSession);
    if (null == clientContext) {
      Logger.log(storeId, idSession, 4, instance + ".getProfilType()", "NoSuchProfilException");
      throw new NoSuchProfilException("No context for client");
    }

    // Unlike the profil getters, the profil type is read from the context, so a missing profil
    // does not cause NoSuchProfilException here.
    int response = clientContext.getProfilType();

    Logger.log(storeId, idSession, 6, instance + ".getProfilType()", "response=" + response);
    return response;
  }

  /**
   * Returns the list of stores of a merchant.
   * 
   * @param merchantId
   *          The merchant identifier
   * @return the stores, or null if the server returned none
   * @throws InvalidStoreIdException
   *           if merchantId is null or empty, or rejected by the server
   * @throws ServiceNotAvailableException
   *           if an error occurred during processing
   */
  public static Store[] getStoreList(String merchantId) throws ServiceNotAvailableException, NullParameterException,
      InvalidStoreIdException {

    Logger.log(merchantId, Logger.NO_SESSION, 6,
        instance + ".getStoreList(" + merchantId + ")", "");

    // An empty merchant id is reported as InvalidStoreIdException, not NullParameterException.
    if ((merchantId == null) || ((merchantId.trim()).equals(""))) {
      Logger.log(merchantId, null, 4, instance + ".getStoreList()", "InvalidStoreIdException");
      throw new InvalidStoreIdException();
    } else if (merchantId.equals(DemoGateway.DEMO_STORE_ID)) {
      return DemoGateway.getDemoStores();
    }
    String msg = instance.buildStoreListRequest(merchantId);
    try {
      // The first argument is true here and false for the init URL request, and no client context
      // is passed.
      Vector /*Store*/vstore = (Vector) instance.sendXmlRequest(true, msg, null);
      if (vstore != null) {
        // The vector is copied into an array of its exact size; an empty vector gives an empty
        // array, while a null answer gives null.
        Store[] s = new Store[vstore.size()];
        vstore.toArray(s);
        Logger.log(merchantId, null, 7, instance + ".getStoreList()", "response =" + s);
        return s;
      }
      Logger.log(merchantId, null, 7, instance + ".getStoreList()", "response = null");
      return null;
    } catch (InvalidStoreIdException e) {
      Logger.log(merchantId, null, 3, instance + ".getStoreList()", e.toString(), e);
      throw e;
    } catch (Exception e) {
      Logger.log(merchantId, null, 3, instance + ".getStoreList()", e.toString(), e);
      throw new ServiceNotAvailableException();
    }
  }

  /**
   * Returns the value of minorVersion.
   */
  protected static int getMinorVersion() {
    return minorVersion;
  }

  /**
   * Town of e-shoppers' billing address from the client's profil.
   * 
   * @param storeId
   *          site identifier
   * @param idSession
   *          session identifier for a given customer
   * @return Town
   * @throws InvalidStoreIdException
   *           if storeId is null or empty
   * @throws InvalidSessionTrackingIdException
   *           if idSession is null or empty
   * @throws NoSuchProfilException
   *           if there is no context or no profil for the session
   */
  public static String getTownBillingAddress(String storeId, String idSession) throws InvalidStoreIdException,
      InvalidSessionTrackingIdException, NoSuchProfilException {
    return instance.queryProfil("getTownBillingAddress", 10014, storeId, idSession);
  }

  /**
   * Town of the delivery address from the client's profil.
   * 
   * @param storeId
   *          site identifier
   * @param idSession
   *          session identifier for a given customer
   * @return Town for delivery address
   * @throws InvalidStoreIdException
   *           if storeId is null or empty
   * @throws InvalidSessionTrackingIdException
   *           if idSession is null or empty
   * @throws NoSuchProfilException
   *           if there is no context or no profil for the session
   */
  public static String getTownDeliveryAddress(String storeId, String idSession) throws InvalidStoreIdException,
      InvalidSessionTrackingIdException, NoSuchProfilException {
    return instance.queryProfil("getTownDeliveryAddress", 10010, storeId, idSession);
  }

  /**
   * Same as getLogin, and validates and throws identically.
   */
  public static String getUserId(String storeId, String idSession) throws InvalidStoreIdException,
      InvalidSessionTrackingIdException, NoSuchProfilException {
    return getLogin(storeId, idSession);
  }

  /**
   * Customer's user right from the client's profil.
   * 
   * @param storeId
   *          site identifier
   * @param idSession
   *          session identifier for a given customer
   * @return client's right.
   * @throws InvalidStoreIdException
   *           if storeId is null or empty
   * @throws InvalidSessionTrackingIdException
   *           if idSession is null or empty
   * @throws NoSuchProfilException
   *           if there is no context or no profil for the session
   */
  public static String getUserRight(String storeId, String idSession) throws InvalidStoreIdException,
      InvalidSessionTrackingIdException, NoSuchProfilException {
    return instance.queryProfil("getUserRight", 10019, storeId, idSession);
  }

  public static String[] getUserStoreIdList(String storeId, String sessionTrackingId, String userId) throws
    ServiceNotAvailableException, NullParameterException, InvalidSessionTrackingIdException,
    NoSuchProfilException, InvalidParameterException, InvalidStoreIdException {
    Logger.log(storeId, sessionTrackingId, 6, instance + ".getUserStoreIdList(" + storeId + "," + sessionTrackingId + "," + userId + ")", "");
    if (storeId == null || storeId.trim().equals("")) {
      Logger.log(storeId, sessionTrackingId, 4, instance + ".getUserStoreIdList()", "InvalidStoreIdException");
      throw new InvalidStoreIdException();
    } else if (userId == null || userId.trim().equals("")) {
      Logger.log(storeId, sessionTrackingId, 4, instance + ".getUserStoreIdList()", "NullParameterException");
      throw new NullParameterException("invalid UserId");
    } else if (sessionTrackingId == null || sessionTrackingId.trim().equals("")) {
      Logger.log(storeId, sessionTrackingId, 4, instance + ".getUserStoreIdList()", "InvalidSessionTrackingIdException");
      throw new InvalidSessionTrackingIdException();
    }
    ClientContext clientContext = (ClientContext) CollectingTask.getClientContexts().get(sessionTrackingId);
    if (clientContext == null) {
      Logger.log(storeId, sessionTrackingId, 4, instance + ".getUserStoreIdList()", "NoSuchProfilException");
      throw new NoSuchProfilException("No context for client");
    }

    // The demo store is answered locally, after the same parameter and context checks as a real
    // store.
    if (storeId.equals(DemoGateway.DEMO_STORE_ID)) { // DEMO
      return DemoGateway.getUserStoreIdList(sessionTrackingId, userId);
    }

    String request_xml = instance.buildUserStoreIdListRequest(storeId, sessionTrackingId, userId);

    try {
      // The cast assumes the service answers with a Vector of strings; a null result is returned
      // to the caller as null, not as an empty array.
      Vector userStoreIdList=(Vector)instance.sendXmlRequest(true, request_xml, clientContext);

      if(userStoreIdList!=null)
      {
	String userStoreIds[]=new String[userStoreIdList.size()];
	userStoreIdList.toArray(userStoreIds);

        // Concatenating the array logs its identity, not its contents.
        Logger.log(storeId, sessionTrackingId, 7, instance + ".getUserStoreIdList()" , 
	    "response  =" + userStoreIds);
	    
        return userStoreIds;
      }
      else
      {
        Logger.log(storeId, sessionTrackingId, 7, instance + ".getUserStoreIdList()" , "response  = null");
        return null;
      }
    } catch (InvalidParameterException e) {
      Logger.log(storeId, sessionTrackingId, 3, instance + ".getUserStoreIdList()", "" + e.toString(), e);
      throw e;
    } catch (InvalidStoreIdException e) {
      Logger.log(storeId, sessionTrackingId, 3, instance + ".getUserStoreIdList()", "" + e.toString(), e);
      throw e;
    } catch (Exception e) {
      Logger.log(storeId, sessionTrackingId, 3, instance + ".getUserStoreIdList()", "" + e.toString(), e);
      throw new ServiceNotAvailableException();
    }
  }

  protected static String getVersion() {
    // The version is assembled from the major version, getMaxLength and getMinorVersion, joined by
    // dots; main prints the same string.
    return getMajorVersion() +"." + DirectKit.getMaxLength() +"." + DirectKit.getMinorVersion();
  }


  /** Return true if the commercant allows identified clients to modify the delivery address
  @param storeId Merchant identification.
  @param sessionTrackingId Session identification as defined in DirectKit documentation.
  */
  public static boolean isAbleToModifyDeliveryAddress(String storeId, String sessionTrackingId)
    throws InvalidStoreIdException, InvalidSessionTrackingIdException, NoSuchProfilException {
    // The answer is compared with "true" exactly, so any other text, including a different case,
    // means false.
    String  answer = instance.queryProfil("isAbleToModifyDeliveryAddress", 10020,storeId,sessionTrackingId);
    return (answer.equals("true"));
  }

  /** Return true if the authorisation request registered for urlRedirect has a reply and a response code of 0.
  @param storeId Merchant identification.
  @param sessionTrackingId Session identification as defined in DirectKit documentation.
  */
  public static boolean isAuthorised(String storeId, String sessionTrackingId, String urlRedirect) throws
    NullParameterException, NoSuchAuthorisationRequestException, InvalidStoreIdException,
    InvalidSessionTrackingIdException {
    Logger.log(storeId, sessionTrackingId, 6, instance + ".isAuthorised(" + storeId + "," + sessionTrackingId + "," + urlRedirect + ")", "");
    if (storeId == null || storeId.trim().equals("") ||
        sessionTrackingId == null || sessionTrackingId.trim().equals("") ||
        urlRedirect == null || urlRedirect.trim().equals("")) {
      Logger.log(storeId, sessionTrackingId, 4, instance + ".isAuthorised()", "NullParameterException");
      throw new NullParameterException();
    }

    DaPending authorisationRequest = (DaPending) CollectingTask.getDaPendings().get(urlRedirect);
    if (authorisationRequest == null) {
      Logger.log(storeId, sessionTrackingId, 4, instance + ".isAuthorised()", "no daPending for urlRedirect=" + urlRedirect);
      throw new NoSuchAuthorisationRequestException();
    }

    // Check storeId
    if (storeId == null || !(authorisationRequest.getStoreId().equals(storeId))) {
      Logger.log(storeId, sessionTrackingId, 4, instance + ".isAuthorised()", "InvalidStoreIdException");
      throw new InvalidStoreIdException();
    }

    // Check sessionTrackingId
    if (sessionTrackingId == null || !(authorisationRequest.getSessionTrackingId().equals(sessionTrackingId))) {
      Logger.log(storeId, sessionTrackingId, 4, instance + ".isAuthorised()", "InvalidSessionTrackingIdException");
      throw new InvalidSessionTrackingIdException();
    }

    String authorisationCallReply = authorisationRequest.getCallReply();
    int authorisationResponseCode = authorisationRequest.getResponseCode();
    // Authorised means a reply has arrived and its response code is 0; a pending request without a
    // reply yields false, not an exception.
    if (authorisationCallReply != null && authorisationResponseCode == 0) {
      Logger.log(storeId, sessionTrackingId, 7, instance + ".isAuthorised()", "response=true");
      return true;
    } else {
      Logger.log(storeId, sessionTrackingId, 7, instance + ".isAuthorised()", "response=false");
      return false;
    }
  }

  /** Return true if the client context of the session holds an identified client.
  @param storeId Merchant identification.
  @param sessionTrackingId Session identification as defined in DirectKit documentation.
  */
  public static boolean isIdentified(String storeId, String sessionTrackingId) throws
    InvalidStoreIdException, InvalidSessionTrackingIdException {

    Logger.log(storeId, sessionTrackingId, 6, instance + ".isIdentified(" + storeId + "," + sessionTrackingId + ")", "");

    // Control of StoreId
    if (storeId == null || storeId.trim().equals(""))
    {
      Logger.log(storeId, sessionTrackingId, 4, instance + ".isIdentified()", "InvalidStoreIdException");
      throw new InvalidStoreIdException();
    } 

    // control of SessionTrackingId
    if (sessionTrackingId == null || sessionTrackingId.trim().equals(""))
    {
      Logger.log(storeId, sessionTrackingId, 4, instance + ".isIdentified()", "InvalidSessionTrackingIdException");
      throw new InvalidSessionTrackingIdException();
    } 

    ClientContext clientContext = (ClientContext) CollectingTask.getClientContexts().get(sessionTrackingId);
    // An unknown session is reported as not identified rather than as an error.
    if (clientContext == null) {
      Logger.log(storeId, sessionTrackingId, 6, instance + ".isIdentified()", "false");
      return false;
    }

    if (clientContext.getIdentity() == null) {
      Logger.log(storeId, sessionTrackingId, 7, instance + ".isIdentified()", "response=false");
      return false;
    } else {
      Logger.log(storeId, sessionTrackingId, 7, instance + ".isIdentified()", "response=true");
      return true;
    }
  }
  
  
  /** Return true if the merchant profile answers "true" to the identification by IP address query.
  @param storeId Merchant identification.
  @param sessionTrackingId Session identification as defined in DirectKit documentation.
  */
   
   public static boolean isIdentifiedByIpAddr( String storeId, String sessionTrackingId ) 
			throws InvalidStoreIdException,InvalidSessionTrackingIdException, NoSuchProfilException 
  {
	 // The same exact "true" comparison applies.
	 String reponse = instance.queryProfil("isIdentifiedByIpAddr",10029, storeId, sessionTrackingId
  );
	 
    return(reponse.equals("true"));
  }
  
  
  /**
	 * Asks the service whether identification by the given customer IP address is enabled.
	 * 
	 * @return the answer of the service, true for the demo store
	 */
  
  public static boolean isIdentIpAddrEnabled(String storeId,
      String sessionTrackingId, String customerIPAddress)
          throws InvalidStoreIdException, InvalidSessionTrackingIdException,
          NullParameterException, ServiceNotAvailableException
  {
    Logger.log(storeId, sessionTrackingId, 6, instance 
      + ".isIdentIpAddrEnabled(" + storeId + "," + sessionTrackingId + "," + customerIPAddress + ")", "");

    // control of StoreId
    if (storeId == null || storeId.trim().equals(""))
    {
      Logger.log(storeId, sessionTrackingId, 4, instance 
        + ".isIdentIpAddrEnabled()", "InvalidStoreIdException");
      throw new InvalidStoreIdException();
    } 

    // Control of SessionTrackingId
    if (sessionTrackingId == null || sessionTrackingId.trim().equals(""))
    {
      Logger.log(storeId, sessionTrackingId, 4, instance 
        + ".isIdentIpAddrEnabled()", "InvalidSessionTrackingIdException");
      throw new InvalidSessionTrackingIdException();
    } 

    // Control of the customer IP address
    if ((customerIPAddress == null) || (customerIPAddress.trim().equals("")))
    {
      Logger.log(storeId, sessionTrackingId, 4, instance 
        + ".isIdentIpAddrEnabled()", "NullParameterException");
      throw new NullParameterException();
    }

    
    // The demo store never contacts the service and always answers true.
    if (storeId.equals(DemoGateway.DEMO_STORE_ID))
    {
      return true;
    }
    
    String request_xml = instance.buildIdentIpAddrEnabledRequest(storeId,sessionTrackingId, customerIPAddress);
    
    try
    {

      // A null context is passed here, unlike getUserStoreIdList. The cast assumes the service
      // answers with a Boolean; any other result or a null lands in the catch and becomes
      // ServiceNotAvailableException.
      boolean reponse = ((Boolean)instance.sendXmlRequest(true, request_xml, null)).booleanValue();
      Logger.log(storeId, sessionTrackingId, 7, instance 
        + ".isIdentIpAddrEnabled()", "response = " + reponse + " for @ IP=" + customerIPAddress);

      return reponse;
    }
    catch (Exception e)
    {
      Logger.log(storeId, sessionTrackingId, 3, instance 
        + ".isIdentIpAddrEnabled()", "" + e.toString(), e);
      throw new ServiceNotAvailableException();
    }
  }

  public static void main(String[] args) {
    System.out.println("DirectKit version " + getMajorVersion() +"." + DirectKit.getMaxLength() +"."+ DirectKit.getMinorVersion());
  }

  /**
  @return a new identifier, registered together with its key in the id records.
  */
  public static synchronized String newId() throws ServiceNotAvailableException {
    Logger.log(7, instance + ".newId()", "");
    StringBuffer sb = new StringBuffer();
    StringBuffer sb1 = new StringBuffer();
    String interfaceIP = null;
	if(!Constants.plugged)
	{
	    try 
	    {
        //get interface ip   
        interfaceIP = MessageQueue.getInstance(false).getInterfaceIp();
	    }catch (Exception e) { 
        Logger.log(4, instance + ".newId()", "Connection to DirectLCA failed");
        throw new ServiceNotAvailableException();
      } 
	 // A null or empty interface IP is treated like a failed connection, because the id prefix
	 // depends on it.
	 if (interfaceIP == null || interfaceIP.equals("")) {
	            Logger.log(4, instance + ".newId()", "Connection to DirectLCA failed");
	            throw new ServiceNotAvailableException();
	         }
	}
	else // stub mode: the interface ip is read from bouchon.properties
	{
	   Properties prop = new Properties();
       try {
          String homeDir = System.getProperty("user.home"); //$NON-NLS-1$
          FileInputStream propsFileStream;
          propsFileStream = new FileInputStream(homeDir
                + File.separator + "bouchon.properties");
          prop.load(propsFileStream);
          propsFileStream.close();
          interfaceIP = prop.getProperty("ipAddressDKIT");
       } catch (Exception e) {
        // A missing or unreadable properties file only logs; the null interface IP then raises
        // ServiceNotAvailableException below.
        Logger.log(3,instance+"newId",""+e.toString(), e);      
       }
       if (interfaceIP == null || interfaceIP.equals("")) {
          Logger.log(4, instance + ".newId()", "ServiceNotAvailableException");
          throw new ServiceNotAvailableException();
       }
	}

    // The id starts with the hex MD5 digest of "KID" plus the interface IP, so every id from the
    // same interface shares the same prefix; the timestamp and random part make it distinct.
    sb.append(DigestUtil.toHex(DigestUtil.digest(("KID" + interfaceIP)
      .getBytes(), "MD5")));
      
    // The timestamp is appended as plain decimal digits with no separator, so the id has no fixed
    // length.
    sb.append(System.currentTimeMillis());
    try 
    { 
      // If random generation fails, the id is still built and registered without the random part,
      // leaving it to the timestamp alone to differ from other ids.
      sb.append(DigestUtil.toHex(RandomBytes.generate(), 53));
    } 
    catch (Exception e) 
    { 
      Logger.log(4, instance + ".newId()", "Exception : " + e.getMessage(), e);
    }

    sb1.append(System.currentTimeMillis());
    // The key gets the same timestamp and random treatment with a shorter random part; a failure
    // here likewise leaves a key made of the timestamp only.
    try { sb1.append(DigestUtil.toHex(RandomBytes.generate(), 10)); }
    catch (Exception e) { Logger.log(4, instance + ".getKey()", "Exception : " + e.getMessage(), e); }

    /* create a new Id record */
    IdRecord idr = new IdRecord();

    idr.setId(sb.toString());
    idr.setKey(sb1.toString());
    /* Save id record */
    CollectingTask.getKidClientContexts().put(sb.toString(), idr);
    Logger.log(6, instance + ".newId()", "response = " + sb);
    try {
      // Sleeping one millisecond while still holding the class lock ensures the next call sees a
      // later currentTimeMillis value, so two ids are never built from the same timestamp.
      Thread.sleep(1);
    } catch (InterruptedException e) {
      Logger.log(4, instance + ".newId()", "InterruptedException : " + e.getMessage(), e);
    }
    return sb.toString();
  }

  /**
  @return invoiceId
  Upon receipt of this method call, The DirectKit system registers the information and returns a new invoiceId to the calling
  merchant. The new invoiceId MUST be communicated to the client, by the merchant, in the Purchase HTML page.
  The invoiceId is NOT specific to an item, but rather to an invoice (which may contain multiple items). Therefore a merchant
  may request more than one invoiceId to buy several items.
  @param storeId Merchant identification.
  */
  public static String newInvoice(String storeId, String sessionTrackingId) throws
    InvalidStoreIdException, NoSuchAuthorisationRequestException, InvalidParameterException {
    // Logging here uses NO_SESSION_ID even though a session id is given; the invoice methods all
    // log this way.
    Logger.log(storeId, Logger.NO_SESSION_ID, 6, instance + ".newInvoice(" + storeId + "," + sessionTrackingId + ")", "");
    return newInvoice(storeId, sessionTrackingId, "", null, null, null, null, null);
  }

  /**
  @return invoiceId
  Upon receipt of this method call, The DirectKit system registers the information and returns a new invoiceId to the calling
  merchant. The new invoiceId MUST be communicated to the client, by the merchant, in the Purchase HTML page.
  The invoiceId is NOT specific to an item, but rather to an invoice (which may contain multiple items). Therefore a merchant
  may request more than one invoiceId to buy several items.
  @param storeId Merchant identification.
  */
  private static String newInvoice(String storeId, String sessionTrackingId, String invoiceNumber, String address1, String address2, String zipCode, String city, String country) throws 
    InvalidStoreIdException, NoSuchAuthorisationRequestException, InvalidParameterException{
    if (storeId == null || storeId.trim().equals("")) {
      Logger.log(storeId, Logger.NO_SESSION_ID, 4, instance + ".newInvoice()", " InvalidStoreIdException");
      throw new InvalidStoreIdException();
    }
    if (sessionTrackingId == null || sessionTrackingId.trim().equals("")) {
      Logger.log(storeId, Logger.NO_SESSION_ID, 4, instance + ".newInvoice()", " NoSuchAuthorisationRequestException");
      throw new NoSuchAuthorisationRequestException();
    }

    // Callers must pass a non-null invoiceNumber, because length() is called without a null check;
    // the public overloads pass "" or an already checked value. Longer than 38 characters is
    // rejected.
    if (invoiceNumber.length() > 38) {
      Logger.log(storeId, Logger.NO_SESSION_ID, 4, instance + ".newInvoice()", " InvalidParameterException : invoiceNumber exceed max size");
      throw new InvalidParameterException();
    } 

    Invoice invoice = new Invoice(storeId, sessionTrackingId, invoiceNumber, address1, address2, zipCode, city, country);
    // The invoice is stored only after its id is set, so lookups through the registry never find
    // an invoice without an id.
    String invoiceId = CollectingTask.nextId();

    invoice.setInvoiceId(invoiceId);
    CollectingTask.getDdPendings().put(invoiceId, invoice);

    Logger.log(storeId, Logger.NO_SESSION_ID, 6, instance + ".newInvoice()", "response=" + invoiceId);

    return invoiceId;
  }

  /**
  @return invoiceId
  Upon receipt of this method call, The DirectKit system registers the information and returns a new invoiceId to the calling
  merchant. The new invoiceId MUST be communicated to the client, by the merchant, in the Purchase HTML page.
  The invoiceId is NOT specific to an item, but rather to an invoice (which may contain multiple items). Therefore a merchant
  may request more than one invoiceId to buy several items.
  @param storeId Merchant identification.
  */
  public static String newInvoiceWithDeliveryAddress(String storeId, String sessionTrackingId, String addressL1, String addressL2, String zipCode, String city, String country) throws 
    InvalidStoreIdException, NoSuchAuthorisationRequestException, NullParameterException, InvalidParameterException{
    Logger.log(storeId, Logger.NO_SESSION_ID, 6, instance + ".newInvoiceWithDeliveryAddress(" + 
      storeId + "," + sessionTrackingId + "," + addressL1 + "," + addressL2 + "," + zipCode + "," + city + "," + country + ")", "");
    // Unlike the other rejections, this one throws without logging.
    if (addressL1 == null || zipCode == null || city == null || country == null ||
      addressL1.trim().equals("") || zipCode.trim().equals("") || city.trim().equals("") || country.trim().equals("")) {
      throw new NullParameterException();
    }

    // The limits are 255 for address line 1, 10 for the zip code, 50 for the city and exactly up
    // to 2 characters for the country. Lengths are measured before trimming, so surrounding spaces
    // count.
    if (addressL1.length() > 255 || zipCode.length() > 10 || city.length() > 50 || country.length() > 2) {
      Logger.log(storeId, Logger.NO_SESSION_ID, 4, instance + ".newInvoiceWithDeliveryAddress()", " InvalidParameterException : one element of delivery address exceed max size");
      throw new InvalidParameterException();
    }
    // Address line 2 is optional: null or empty is accepted, only its length is limited.
    if (addressL2 != null && addressL2.length() > 255) {
      Logger.log(storeId, Logger.NO_SESSION_ID, 4, instance + ".newInvoiceWithDeliveryAddress()", " InvalidParameterException : address2 parameter of delivery address exceed max size");
      throw new InvalidParameterException();
    }
    return newInvoice(storeId, sessionTrackingId, "", addressL1, addressL2, zipCode, city, country);
  }

  /**
  @return invoiceId
  Upon receipt of this method call, The DirectKit system registers the information and returns a new invoiceId to the calling
  merchant. The new invoiceId MUST be communicated to the client, by the merchant, in the Purchase HTML page.
  The invoiceId is NOT specific to an item, but rather to an invoice (which may contain multiple items). Therefore a merchant
  may request more than one invoiceId to buy several items.
  @param storeId Merchant identification.
  */
  public static String newInvoiceWithInvoiceNumber(String storeId, String sessionTrackingId, String invoiceNumber) throws 
    InvalidStoreIdException, NoSuchAuthorisationRequestException, NullParameterException, InvalidParameterException{
    Logger.log(storeId, Logger.NO_SESSION_ID, 6, instance + ".newInvoiceWithInvoiceNumber(" + 
      storeId + "," + sessionTrackingId + "," + invoiceNumber + ")", "");
    // The log text names InvalidStoreIdException, but the exception actually thrown is
    // NullParameterException.
    if (invoiceNumber == null || invoiceNumber.trim().equals("")) {
      Logger.log(storeId, Logger.NO_SESSION_ID, 4, instance + ".newInvoiceWithInvoiceNumber()", "InvalidStoreIdException");
      throw new NullParameterException();
    }
    return newInvoice(storeId, sessionTrackingId, invoiceNumber, null, null, null, null, null);
  }

  /**
  @return invoiceId
  Upon receipt of this method call, The DirectKit system registers the information and returns a new invoiceId to the calling
  merchant. The new invoiceId MUST be communicated to the client, by the merchant, in the Purchase HTML page.
  The invoiceId is NOT specific to an item, but rather to an invoice (which may contain multiple items). Therefore a merchant
  may request more than one invoiceId to buy several items.
  @param storeId Merchant identification.
  */
  public static String newInvoiceWithInvoiceNumberWDA(String storeId, String sessionTrackingId, String invoiceNumber, String addressL1, String addressL2, String zipCode, String city, String country) throws 
    InvalidStoreIdException, NoSuchAuthorisationRequestException, NullParameterException, InvalidParameterException{
    Logger.log(storeId, Logger.NO_SESSION_ID, 6, instance + ".newInvoiceWithInvoiceNumberWDA(" + 
      storeId + "," + sessionTrackingId + "," + invoiceNumber + "," + addressL1 + "," + addressL2 + "," + zipCode + "," + city + "," + country + ")", "");
    // Same mismatch as in newInvoiceWithInvoiceNumber: the log text differs from the exception
    // thrown.
    if (invoiceNumber == null || invoiceNumber.trim().equals("")) {
      Logger.log(storeId, Logger.NO_SESSION_ID, 4, instance + ".newInvoiceWithInvoiceNumberWDA()", "InvalidStoreIdException");
      throw new NullParameterException();
    }
    if (addressL1 == null || zipCode == null || city == null || country == null ||
      addressL1.trim().equals("") || zipCode.trim().equals("") || city.trim().equals("") || country.trim().equals("")) {
      throw new NullParameterException();
    }

    if (addressL1.length() > 255 || zipCode.length() > 10 || city.length() > 50 || country.length() > 2) {
      Logger.log(storeId, Logger.NO_SESSION_ID, 4, instance + ".newInvoiceWithInvoiceNumberWDA()", "InvalidParameterException : one element of delivery address exceed max size");
      throw new InvalidParameterException();
    }
    if (addressL2 != null && addressL2.length() > 255) {
      Logger.log(storeId, Logger.NO_SESSION_ID, 4, instance + ".newInvoiceWithInvoiceNumberWDA()", "InvalidParameterException : address2 parameter of delivery address exceed max size");
      throw new InvalidParameterException();
    }
    return newInvoice(storeId, sessionTrackingId, invoiceNumber, addressL1, addressL2, zipCode, city, country);
  }

  private static void notifyCallingUrl(String urlPropertyKey, String id) {
    try {
      // Call the configured notification url
      String notifyUrl = Constants.readStringPropertyLogged(urlPropertyKey, "", false);
      if ((notifyUrl != null) && (!notifyUrl.equals(""))) {
        StringBuffer sb = new StringBuffer(notifyUrl);
        int until = sb.length();
        /* Replace $ID in the url with the id in parameter  */
        while ((until = sb.toString().lastIndexOf("$ID", until - 1)) >= 0) {
          sb.replace(until, until + 3, id);
        }
        URL url = new URL(sb.toString());
        URLConnection urlConnection = url.openConnection();
        // The stream is not closed on any path, so each notification leaves the connection's input
        // stream open.
        DataInputStream sfi = new DataInputStream(new BufferedInputStream(urlConnection.getInputStream()));
        byte [] buf = new byte[1024];
        try {
          // The body of the response is read and thrown away in 1024-byte blocks only to complete
          // the call; readFully throws EOFException at the end, which is the normal exit of this
          // loop.
          while (true) {
            sfi.readFully(buf);
          }
        } catch (EOFException e) {
          Logger.log(7, instance + ".notifyCallingUrl()", "send to : " + url.toString());
          return;
        }
      }
    } catch (Exception e) {
      Logger.log(4, instance + ".notifyCallingUrl()", "Exception : " + e.getMessage(), e);
    }
  }

    /**
     * Fills the placeholders of a configured URL template with the matching values, then calls the
     * resulting URL once.
     */
    private static void notifyCallingUrl(String baseurl,Vector notFilled,Vector value){
        Logger.log(7,instance+".notifyCallingUrl("+
                baseurl+
                ", "+notFilled.toString()+
                ", "+value.toString()+
                ")","");
        try{
            // The property value is the URL template. A missing or empty value means no
            // notification is sent at all.
            String urlTemplate = Constants.readStringPropertyLogged(baseurl,"",false);
            if ((urlTemplate!=null)&&(!urlTemplate.equals(""))){
                StringBuffer urlString = new StringBuffer(urlTemplate);
                // i counts from 1 and index from 0 over the same entries; only index is used for
                // lookups. An empty notFilled leaves the configured URL unchanged.
                int i=1;
                int index=0;
                while(i<=notFilled.size()){
                    int indexofType =urlString.length();
                    // Replacement runs from the end backwards: each search starts one before the
                    // last hit, so text just inserted to the right is never scanned again. Values
                    // are taken in the same position as their placeholder, so notFilled and value
                    // must be the same length, or get() throws and the outer catch logs it.
                    while((indexofType=urlString.toString()
                            .lastIndexOf((String)notFilled.get(index),indexofType-1))>=0){
                        urlString.replace(indexofType,
                                indexofType + ((String)notFilled.get(index)).length(),
                                (String)value.get(index)
                        );
                    }
                    i++;
                    index++;
                }
				/*
				 *	Notify URL
				 */
                Logger.log(7,instance+".notifyCallingUrl()","URL notified = " + urlString.toString());
                URL url = new URL(urlString.toString());
                URLConnection urlConnection = url.openConnection();
                DataInputStream dis = new DataInputStream(new BufferedInputStream(urlConnection.getInputStream()));
                byte[] buf = new byte[1024];
                try{
                    // The body is read in 1024-byte blocks only to drive the request to completion
                    // and is then discarded. readFully throws EOFException at the end of the
                    // stream, which is the normal way out of this loop.
                    while(true)
                        dis.readFully(buf);
                }catch(EOFException e){
                    Logger.log(7,instance+".notifyCallingUrl("+
                            baseurl+
                            ","+notFilled.toString()+
                            ","+value.toString()+
                            ")","send to : "+url.toString() );
                }finally{
                    dis.close();
                }
            }
        }catch(Exception e){
            Logger.log(4,instance+".notifyCallingUrl("+
                    baseurl+
                    ","+notFilled.toString()+
                    ","+value.toString()+
                    ")","Exception : "+e.getMessage() ,e);
        }
    }

    /**
     * Dispatches one parsed asynchronous message by its concrete type. It updates the matching
     * pending entry and wakes any thread waiting on it, or answers through the queue chosen by
     * actSystest. Unknown message types are ignored.
     */
    protected static void processAsyncResponse(boolean actSystest,String messageId,String messageText) throws Exception {
        Object message = MessageParser.parse(messageText);
		/*
		 *  AuthenticationDone message
		 */
        if (message instanceof itlm.directkit.response.AuthenticationDone) {
            Logger.log(7,instance+".processAsyncResponse()","AuthenticationDone");
            itlm.directkit.response.AuthenticationDone msg = (itlm.directkit.response.AuthenticationDone) message;
            String sessionId = (String) msg.params.get("sessionTrackingId");
            int profilType = 1;

            // Search ClientContext in the Pending pool
            ClientContext authPending = (ClientContext) CollectingTask.getClientContexts().get(sessionId);
            String lcaSessionId = (String) msg.params.get("lcaSessionId");
            String errorCode = (String) msg.params.get("errorCode");
            // A missing errorCode counts as success, the same as "0". Any other value must parse
            // as an int, or parseInt throws out of this method.
            if (errorCode == null || errorCode.equals("0")){
                // A success may arrive before any request was registered. A fresh ClientContext is
                // stored under sessionId so the result is kept for later lookup.
                if (authPending == null) {
                    authPending = new ClientContext();
                    CollectingTask.getClientContexts().put(sessionId, authPending);
                    Logger.log(7,instance+".processAsyncResponse()","Incoming AuthenticationDone message with no diPending");
                }
                String login = (String) msg.params.get("login");
                String storeId = (String) msg.params.get("storeId");

                // Add profilType update
                String profilTypeStr = (String) msg.params.get("profilType");
                String enhancedProfilStr = (String) msg.params.get("enhancedProfil");
                Logger.log(storeId,sessionId,7,instance+".processAsyncResponse()","AuthenticationDone Extra Parameter");
                if (enhancedProfilStr != null && enhancedProfilStr.equals("true")) {
                    authPending.setEnhancedProfil(true);
                }
                AuthInfo authInfo = msg.authInfo;

                authPending.setLcaSessionId(lcaSessionId);
                authPending.setAuthInfo(authInfo);
                authPending.setLogin(login);
                // Only "merchant" changes the type, to 2. Any other or missing value keeps the
                // default of 1.
                if (profilTypeStr != null && profilTypeStr.equals("merchant")) {
                    profilType = 2;
                }
                authPending.setProfilType(profilType);

            } else {
                // On failure with no registered ClientContext, nothing is recorded here; only a
                // waiting DiPending, if any, is told.
                if (authPending != null) {
                    authPending.setErrorCode(Integer.parseInt(errorCode));
                    authPending.setEnhancedProfil(false);
                }
            }
            // Wake up suspended client (if any)
            DiPending diPending = (DiPending) CollectingTask.getDiPendings().get((sessionId));
            if (diPending != null) {
                // A mismatch is only logged. The waiter is still woken with whatever the message
                // carried.
                if (diPending.getProfilType() != profilType){
                    Logger.log(Logger.SESSION_CONTEXT, sessionId,4,instance+".processAsyncResponse()","AuthenticationDone respond with a different profilType ("+diPending.getProfilType()+"!="+profilType+")");
                }

                try {
                    // notifyAll must be called while holding the object's own monitor. The fields
                    // are set inside the same block so the woken thread sees them complete.
                    synchronized (diPending){
                        if (errorCode != null) {
                            diPending.setErrorCode(Integer.parseInt(errorCode));
                        }
                        diPending.setLcaSessionId(lcaSessionId);
                        Logger.log(Logger.SESSION_CONTEXT, sessionId,7,instance+".processAsyncResponse()","AuthenticationDone notifyAll on diPending = "+diPending);
                        diPending.notifyAll();
                    }
                }catch (IllegalMonitorStateException e) {
                    Logger.log(Logger.SESSION_CONTEXT, sessionId,7,instance+".processAsyncResponse()","AuthenticationDone "+e.toString(),e);
                    throw e;
                }
                // Removed after waking, so a repeated AuthenticationDone for this session finds no
                // DiPending and wakes nobody.
                CollectingTask.getDiPendings().remove((sessionId));
            }
        } //end of AuthenticationDoneMessage
		/*
		 *  DADone message
		 */
        else if (message instanceof itlm.directkit.response.DaDone) {
            Logger.log(7,instance+".processAsyncResponse()","DADone");
            XmlResponse msg = (itlm.directkit.response.DaDone) message;
            String daUrl = (String) msg.params.get("daUrl");
            String refDa = (String) msg.params.get("refDA");
            String sessionId = (String) msg.params.get("sessionTrackingId");
            String daAmount = (String) msg.params.get("daAmount");
            String storeId = (String) msg.params.get("storeId");
            String orderNumber = (String) msg.params.get("orderNumber");
            String errorCode = (String) msg.params.get("errorCode");

            Logger.log(storeId,sessionId,7,instance+".processAsyncResponse()","DADone Extra Parameter");

            DaPending daPending = null;
            daPending = (DaPending) CollectingTask.getDaPendings().get(daUrl);

            // Log DADone messages without 'cancelDa' or with 'cancelDa=true'
            if ((msg.params.get("cancelDa") == null) || (msg.params.get("cancelDa").equals("true"))){
                if (msg.params.get("cancelDa") == null)
                    Logger.log(storeId, sessionId,3, "DirectKit.processAsyncResponse()", "A DADone message without 'cancelDa' field was received in the method !");
                else
                    Logger.log(storeId, sessionId,3, "DirectKit.processAsyncResponse()", "A DADone message with 'cancelDa=true' was received in the method !");
            }

            // Search the DaPending that correspond to the DADone
            if (daPending == null){
                Logger.log(storeId,sessionId,4,instance+".processAsyncResponse()","NoSuchAuthorisationRequestException");
                throw new NoSuchAuthorisationRequestException();
            }
            // Store and session must both match the registered request before anything is changed.
            // Each mismatch is thrown to the caller without waking the waiter.
            if (!daPending.getStoreId().equals(storeId)){
                Logger.log(storeId,sessionId,4,instance+".processAsyncResponse()","InvalidStoreIdException");
                throw new InvalidStoreIdException();
            }
            if (!daPending.getSessionId().equals(sessionId)){
                Logger.log(storeId,sessionId,4,instance+".processAsyncResponse()","InvalidSessionTrackingIdException");
                throw new InvalidSessionTrackingIdException();
            }
            // Wake up suspended client if any
            try{
                synchronized(daPending){
                    daPending.setRefDa(refDa);
                    daPending.setDaAmount(daAmount);
                    daPending.setOrderNumber(orderNumber);
                    daPending.setStoreId(storeId);
                    daPending.setSessionId(sessionId);
                    // Here errorCode is required. null or non-numeric text makes parseInt throw
                    // after some fields are already set, and before notifyAll runs.
                    daPending.setErrorCode(Integer.parseInt(errorCode));
                    Logger.log(storeId,sessionId,4,instance+".processAsyncResponse()","DADone notifyAll on daPending = "+daPending);
                    daPending.notifyAll();
                }
            }catch(IllegalMonitorStateException e){
                Logger.log(storeId,sessionId,3,instance+".processAsyncResponse()","DADone "+e.toString(),e);
                throw e;
            }
            // Notify calling URL
            Vector values = new Vector();
            values.addElement(errorCode);
            values.addElement(refDa);
            values.addElement(sessionId);
            values.addElement(daUrl);
            Logger.log(storeId,sessionId,7,instance+".processAsyncResponse()","DADone notification, URL parameters :"+values.toString());
            // The calling URL is notified in a separate thread
            UrlNotifier runnable = new UrlNotifier(message,values);
            Thread t = new Thread(runnable);
            t.setDaemon(true);
            t.start();
        }
		/*
		 *  DaraDone message
		 */
        else if (message instanceof itlm.directkit.response.DaraDone) {
            Logger.log(7,instance+".processAsyncResponse()","DaraDone");
            XmlResponse msg = (itlm.directkit.response.DaraDone) message;
            String daraUrl = (String) msg.params.get("daraUrl");
            String sessionId = (String) msg.params.get("sessionTrackingId");
            String storeId = (String) msg.params.get("storeId");
            String subId = (String) msg.params.get("subId");
            String errorCode = (String) msg.params.get("errorCode");

            Logger.log(storeId,sessionId,7,instance+".processAsyncResponse()","DaraDone Extra Parameter");
            // Search the DaraPending that correspond to the DaraDone
            DaraPending daraPending = null;
            daraPending = (DaraPending) CollectingTask.getDaraPendings().get(daraUrl);
            if (daraPending == null){
                Logger.log(storeId,sessionId,4,instance+".processAsyncResponse()","NoSuchSubscriptionRequestException");
                throw new NoSuchSubscriptionRequestException();
            }
            if (!daraPending.getStoreId().equals(storeId)){
                Logger.log(storeId,sessionId,4,instance+".processAsyncResponse()","InvalidStoreIdException");
                throw new InvalidStoreIdException();
            }
            if (!daraPending.getSessionId().equals(sessionId)){
                Logger.log(storeId,sessionId,4,instance+".processAsyncResponse()","InvalidSessionTrackingIdException");
                throw new InvalidSessionTrackingIdException();
            }
            // Wake up suspended client if any
            try{
                synchronized(daraPending){
                    daraPending.setSubId(subId);
                    daraPending.setStoreId(storeId);
                    daraPending.setSessionId(sessionId);
                    // As with DADone, a missing or non-numeric errorCode throws before the waiter
                    // is woken.
                    daraPending.setErrorCode(Integer.parseInt(errorCode));
                    Logger.log(storeId,sessionId,4,instance+".processAsyncResponse()","DaraDone notifyAll on daraPending = "+daraPending);
                    daraPending.notifyAll();
                }
            }catch(IllegalMonitorStateException e){
                Logger.log(storeId,sessionId,3,instance+".processAsyncResponse()","DaraDone "+e.toString(),e);
                throw e;
            }
        }
		/*
		 *  Start message
		 */
        else if (message instanceof itlm.directkit.response.StartMessage) {
            Logger.log(7,instance+".processAsyncResponse()","Start");
            itlm.directkit.response.StartMessage msg = (itlm.directkit.response.StartMessage) message;
            String id = (String) msg.params.get("id");
            Logger.log(Logger.SESSION_CONTEXT,id,7,instance+".processAsyncResponse()","Start Extra Parameter");
            // Build ack message and respond ASAP
            PendingMap map = CollectingTask.getKidClientContexts();
            // The pool is locked so that the lookup and the ack are done as one step for this id.
            synchronized (map) {
                IdRecord pending = (IdRecord) map.get(id);
                // A closed entry is treated like an unknown one.
                if (pending != null && pending.isClosed())
                    pending = null;
                // The second argument is 1 when no open pending exists and 0 otherwise.
                String ackMessage = instance.buildAckStartRequest(id,((pending == null) ? 1 : 0));
                ResponseMessage ackResp = new ResponseMessage(CollectingTask.createRequestID(),ackMessage);
                if (pending != null){
                    // The ack is queued and the running flag set under the pending's lock, so no
                    // reader of that pending sees one without the other.
                    synchronized(pending){
                        MessageQueue queue = MessageQueue.getInstance(actSystest);
                        queue.send(ackResp);
                        pending.setRunning(true);
                    }
                    Logger.log(pending.getStoreId(),id,7,instance+".processAsyncResponse()","Start Extra Parameter");
                    UrlNotifier runnable = new UrlNotifier(pending,"StartUrl_");
                    Thread t = new Thread(runnable);
                    t.setDaemon(true);
                    t.start();
                }else{
                    MessageQueue queue = MessageQueue.getInstance(actSystest);
                    queue.send(ackResp);
                }
            }
        }
		/*
		 * 	Stop message
		 */
        else if (message instanceof itlm.directkit.response.StopMessage) {
            Logger.log(7,instance+".processAsyncResponse()","Stop");
            XmlResponse msg = (itlm.directkit.response.StopMessage) message;
            String id = (String) msg.params.get("id");
            String cause = (String) msg.params.get("cause");
            Logger.log(Logger.SESSION_CONTEXT,id,6,instance+".processAsyncResponse()","Stop, cause : "+cause);

            // An unknown id is only logged. The flags are set before the stop notification
            // thread starts.
            IdRecord pending = (IdRecord) CollectingTask.getKidClientContexts().get(id);
            if (pending == null) {
                Logger.log(Logger.SESSION_CONTEXT,id,4,instance+".processAsyncResponse()","Stop, no context for this id");
                return;
            }
            pending.setStopping(true);
            pending.setRunning(false);
            Logger.log(pending.getStoreId(),id,7,instance+".processAsyncResponse()","Stop");
            UrlNotifier runnable = new UrlNotifier(pending,"StopUrl_");
            Thread t = new Thread(runnable);
            t.setDaemon(true);
            t.start();
        }
		/*
		 *  Systest message
		 */
        else if (message instanceof itlm.directkit.response.SystestMessage) {
            if (actSystest){
                Logger.log(7,instance+".processAsyncResponse()","Act Systest");
            }else{
                Logger.log(7,instance+".processAsyncResponse()","Duration Systest");
            }
            itlm.directkit.response.SystestMessage msg = (itlm.directkit.response.SystestMessage) message;
            long epoch = Long.parseLong((String) msg.params.get("epoch"));
            // A Systest is answered only if the queue accepts its epoch; otherwise nothing is sent
            // back. A missing or non-numeric epoch throws NumberFormatException.
            boolean accepted = MessageQueue.getInstance(actSystest).acceptSystest(false, epoch);
            if (!accepted){
                return;
            }
            String systestAck = instance.buildAckSysTestRequest(System.currentTimeMillis());
            try {
                // Systest acks use the fixed id "00000000" rather than one from
                // CollectingTask.createRequestID().
                ResponseMessage ackRep = new ResponseMessage("00000000", systestAck);
                MessageQueue queue = MessageQueue.getInstance(actSystest);
                queue.send(ackRep);
                if (actSystest)
                    Logger.log(7,instance+".processAsyncResponse()","Act Systest, response = "+systestAck);
                else
                    Logger.log(7,instance+".processAsyncResponse()","Duration Systest, response = "+systestAck);

            } catch (Exception e) {
                if (actSystest){
                    Logger.log(4,instance+".processAsyncResponse()","Act Systest : "+e.toString(),e);
                }else{
                    Logger.log(4,instance+".processAsyncResponse()","Duration Systest : "+e.toString(),e);
                }
                throw new ServiceNotAvailableException();
            }
        }
		/*
		 *  Shutdown message
		 */
        else if (message instanceof itlm.directkit.response.ShutdownMessage) {
            // Setting the key and calling notify happen under the same lock, so the thread waiting
            // on asyncLock sees the key once it wakes. notify wakes only one waiter.
            synchronized (asyncLock) {
                if (currentSecretKey != null){
                    MessageQueue.getInstance(actSystest).setSecretKey(currentSecretKey);

                }
                asyncLock.notify();
            }
        }
    } // End of processAsyncResponse

    
    /**
    * Parses a synchronous response and returns the value carried by the parsed message.
    */
    private Object getResponse( ResponseMessage response) throws Exception {
        // The value returned depends on the message type. Most types return a String.
        // StoreListResponse and UserStoreIdListResponse return their lists, and
        // IdentIpAddrEnabledResponse returns a Boolean. Callers must cast according to the request
        // they sent.
        String responseText = response.getResponse();        
        XmlResponse directKitResponse = null;
        Object object = null;        
        // Dispatch below is by the runtime class of the parsed object. The first matching
        // instanceof branch wins.
        object = MessageParser.parse( responseText);


        if (object instanceof itlm.directkit.response.AuthenticationResponse) { // AuthenticationResponse
            Logger.log(7, this+".processSyncResponse()", "AuthenticationResponse");			
            directKitResponse = (itlm.directkit.response.AuthenticationResponse)object;
            String sessionTrackingId = (String)directKitResponse.params.get("sessionTrackingId");
            String error = (String)directKitResponse.params.get("errorCode");
            Logger.log(Logger.DEFAULT_STORE_ID, sessionTrackingId, 7, this+".processSyncResponse()", "AuthenticationResponse");            
            //Get authUrl
            String authUrl = (String)directKitResponse.params.get("authUrl");
            //Get clientContext		
            ClientContext clientContext = (ClientContext)CollectingTask.getClientContexts().get( sessionTrackingId);
            if(clientContext == null) {
                throw new NoSuchProfilException();
            }
            //if error code != null update the state of the context             
            if(error != null) {
                // Integer.parseInt throws NumberFormatException when errorCode is not numeric. In
                // that case no error is recorded on the context.
                clientContext.setErrorCode( Integer.parseInt(error));	
                //otherwise save the information in a DiPending object, unless one is already pending
            } else { 
                // Only the first successful AuthenticationResponse for a session creates a
                // DiPending. Later ones keep the stored authUrl, but they still return their own
                // authUrl.
                if (CollectingTask.getDiPendings().get(sessionTrackingId)==null){
                    // The DiPending takes the store id from the client context, not from the
                    // message.
                    DiPending diPending = new DiPending( clientContext.getStoreId());
                    diPending.setAuthUrl(authUrl);
                    CollectingTask.getDiPendings().put(sessionTrackingId, diPending);
                    
                    Logger.log(Logger.DEFAULT_STORE_ID, sessionTrackingId, 7, this+".processSyncResponse()", "AuthenticationResponse new diPending for client "+sessionTrackingId);            
                } else {
                    Logger.log(Logger.DEFAULT_STORE_ID, sessionTrackingId, 7, this+".processSyncResponse()", "AuthenticationResponse di already pending for client  "+sessionTrackingId);            
                }
            }
            return authUrl;
        } //end AuthenticationResponse
        else if (object instanceof itlm.directkit.response.DaResponse) { // DAResponse
            Logger.log(7, this+".processSyncResponse()", "DAResponse");			            
            directKitResponse = (itlm.directkit.response.DaResponse)object;
            // Extracting extra parameters
            String storeId = (String)directKitResponse.params.get("storeId");
            String sessionTrackingId = (String)directKitResponse.params.get("sessionTrackingId");
            String lcaSessionId = (String)directKitResponse.params.get("lcaSessionId");
            String daUrl = (String)directKitResponse.params.get("daUrl");
            String errorCode = (String)directKitResponse.params.get("errorCode");
            
            Logger.log(storeId, sessionTrackingId, 7, this+".processSyncResponse()", "DAResponse Extra Parameter");
            
            //Save the information in a DAPending object
            DaPending daPending = new DaPending(storeId,sessionTrackingId, lcaSessionId);            
            // The registry key depends on the outcome. A failed DA is stored under
            // sessionTrackingId, and a successful one under daUrl. Lookups must use the matching
            // key.
            if(errorCode != null) {		
                daPending.setErrorCode(Integer.parseInt(errorCode));
                CollectingTask.getDaPendings().put(sessionTrackingId, daPending);
            } else {
                CollectingTask.getDaPendings().put(daUrl, daPending);
            }            
            return daUrl;
        } //end DaResponse
        else if (object instanceof itlm.directkit.response.DaDone) { // daDone 
        	Logger.log(7, this+".processSyncResponse()", "DADone");			                    
        	directKitResponse = (itlm.directkit.response.DaDone)object;        	
        	// When cancelDa is missing or "false", this branch only logs a level 3 trace. The
        	// notification below is started in every case.
        	if ((directKitResponse.params.get("cancelDa")==null)||(directKitResponse.params.get("cancelDa").equals("false"))){           
        		if ((directKitResponse.params.get("cancelDa")==null)) {
        			Logger.log(3, "DirectKit.processSyncResponse()", "A DADone message without 'cancelDa' field was received in the method !"); 
        		}
        		else { 
        			Logger.log(3, "DirectKit.processSyncResponse() ", "A DADone message with 'cancelDa=false' was received in the method !");    
        		}
        	}   
        	// The returned errorCode may be null when the message carries none.
        	String errorCode = (String)directKitResponse.params.get("errorCode");                
       
        	// The vector is positional: errorCode, refDA, sessionTrackingId, daUrl. Reordering
        	// these elements changes what UrlNotifier receives. Any element may be null.
        	Vector values = new Vector();     
        	values.addElement(directKitResponse.params.get("errorCode"));
        	values.addElement(directKitResponse.params.get("refDA"));
        	values.addElement(directKitResponse.params.get("sessionTrackingId"));  
        	values.addElement(directKitResponse.params.get("daUrl")); 

                  
        	Logger.log( 7, instance+".processAsyncResponse()", "DADone notification, URL parameters :"+values.toString());             
              //Start notification            
        	 UrlNotifier urlNotifier = new UrlNotifier(object, values);
        	 // The notification runs on its own thread, so this method returns without waiting for
        	 // it.
        	 Thread t = new Thread(urlNotifier);	
        	 // As a daemon thread, it does not keep the JVM alive at shutdown.
        	 t.setDaemon(true);
        	 t.start();
        	 
        	return errorCode;            
        } //end DaDone
        else if (object instanceof itlm.directkit.response.DaraResponse) { // DARAResponse
            Logger.log(7, this+".processSyncResponse()", "DaraResponse");                        
            directKitResponse = (itlm.directkit.response.DaraResponse)object;
            // Extracting extra parameters
            String storeId = (String)directKitResponse.params.get("storeId");
            String sessionTrackingId = (String)directKitResponse.params.get("sessionTrackingId");
            String lcaSessionId = (String)directKitResponse.params.get("lcaSessionId");  
            // Optional extra parameters
            String daraUrl = (String)directKitResponse.params.get("daraUrl");
            String subId = (String)directKitResponse.params.get("subId");
            String errorCode = (String)directKitResponse.params.get("errorCode");
            
            Logger.log(storeId, sessionTrackingId, 7, this+".processSyncResponse()",
                       "DaraResponse Extra Parameter");
            
            //Store the information in a DaraPENDING object
            DaraPending daraPending = new DaraPending(storeId, sessionTrackingId, lcaSessionId);            
            // The same keying rule as DaResponse applies. A failed DARA is stored under
            // sessionTrackingId, and a successful one under daraUrl.
            if(errorCode != null) {
                daraPending.setErrorCode(Integer.parseInt(errorCode));
                CollectingTask.getDaraPendings().put(sessionTrackingId, daraPending);
            } else {
                CollectingTask.getDaraPendings().put(daraUrl, daraPending);
            }            
            
            return daraUrl;            
        } //end DaraResponse
        else if (object instanceof itlm.directkit.response.DaraDone) { // DaraDone
            Logger.log(7, this+".processSyncResponse()", "DaraDone");            
            directKitResponse = (itlm.directkit.response.DaraDone)object;        
            String errorCode = (String)directKitResponse.params.get("errorCode");            
            return errorCode;            
        } //end DaraDone
        else if (object instanceof itlm.directkit.response.RenewSecretKeyResponse) { // RenewSecretKeyResponse
            Logger.log(7, this+".processSyncResponse()", "RenewSecretKeyResponse");
            directKitResponse = (itlm.directkit.response.RenewSecretKeyResponse)object;
            String errorCode = (String)directKitResponse.params.get("errorCode");
            String result = null;
            // A missing errorCode or "0" counts as success. The result "secretKey <key>" is what
            // renewSecretKey checks by prefix and then splits on whitespace.
            if(errorCode != null && !errorCode.equals("0")) {
                result = errorCode;
            } else {
                String secretKey = (String)directKitResponse.params.get("secretKey");
                result = "secretKey "+secretKey;
            }
            return result;
        } //end RenewSecretKeyResponse
        else if (object instanceof itlm.directkit.response.ChangeToNewKeyResponse) { // ChangeToNewKeyResponse
            Logger.log(7, this+".processSyncResponse()", "ChangeToNewKeyResponse");
            directKitResponse = (itlm.directkit.response.ChangeToNewKeyResponse)object;
            String errorCode = (String)directKitResponse.params.get("errorCode");
            String result = null;
            // Any non-zero error code is passed through unchanged. Success is always reported as
            // "0", even when errorCode is absent.
            if(errorCode != null && !errorCode.equals("0")) {
                result = errorCode;
            } else {
                result = "0";
            }
            return result;
        } //end ChangeToNewKeyResponse
        else if (object instanceof itlm.directkit.response.SaveNewKeyResponse) { // SaveNewKeyResponse
            Logger.log(7, this+".processSyncResponse()", "SaveNewKeyResponse");
            directKitResponse = (itlm.directkit.response.SaveNewKeyResponse)object;
            String saveDoneForDirectLCA = (String)directKitResponse.params.get("saveDoneForDirectLCA");
            String result = null;
            // Only the exact string "true" maps to "0". Any other value maps to "1".
            if(saveDoneForDirectLCA.equals("true")) {
                result = "0";
            } else {
                result = "1";
            }
            return result;
        } //end SaveNewKeyResponse
        else if (object instanceof itlm.directkit.response.DdDone) { // DDDone
            Logger.log(7, this+".processSyncResponse()", "DDDone");
            directKitResponse = (itlm.directkit.response.DdDone)object;
            // Extracting extra parameters
            String storeId = (String)directKitResponse.params.get("storeId");
            String daReqRef = (String)directKitResponse.params.get("daReqRef");
            String invoiceNumber = (String)directKitResponse.params.get("invoiceNumber");
            String errorCode = (String)directKitResponse.params.get("errorCode");
            String refDd = (String)directKitResponse.params.get("ddRef");
            String ddTotalAmount = (String)directKitResponse.params.get("ddTotalAmount");
            
            Logger.log( storeId, Logger.DEFAULT_SESSION_ID, 7, this+".processSyncResponse()", "DDDone Extra Parameter");
            
            String result = null;
            // The returned result depends only on errorCode. Updating the pending invoice below
            // does not change it.
            if(errorCode != null && !errorCode.equals("0")) {
                result = errorCode;
            } else {
                result = "0";
            }
            
            // ddPendings is keyed by ddRef. An existing entry is reused and overwritten with this
            // message's invoice number and error code. A new one is created only when none exists.
            if(refDd != null) {
                Invoice invoicePending = (Invoice)CollectingTask.getDdPendings().get(refDd);
                if( invoicePending == null) {
                    invoicePending = new Invoice(storeId, daReqRef, invoiceNumber, null, null, null, null, null);
                    CollectingTask.getDdPendings().put(refDd, invoicePending);
                    Logger.log(storeId, Logger.DEFAULT_SESSION_ID, 7, this+".processSyncResponse()", "DDDone new ddPending for merchant "+storeId);
                }

                invoicePending.setInvoiceNumber(invoiceNumber);
                // The raw errorCode is stored on the invoice, so it may be null or "0" on success.
                invoicePending.setErrorCode(errorCode);
                invoicePending.setDdRef(refDd);
            } else {
                Logger.log(storeId, Logger.DEFAULT_SESSION_ID, 4, this+".processSyncResponse()", "DDDone refDD null ");
            }
            return result;
        } //end DdDone
        else if (object instanceof itlm.directkit.response.AuthenticationDone) { //authentication Done
            Logger.log(7, this+".processSyncResponse()", "AuthenticationDone");
            itlm.directkit.response.AuthenticationDone authDone = (itlm.directkit.response.AuthenticationDone)object;
            
            // get the values
            String sessionTrackingId = (String)authDone.params.get("sessionTrackingId");
            String error = (String)authDone.params.get("errorCode");
            String result = null;
            // Only an errorCode of exactly "0" is a success. A missing errorCode takes the else
            // branch and returns null.
            if( error!= null && error.equals("0")) {
                // Extracting extra parameters
                String lcaSessionId = (String)authDone.params.get("lcaSessionId");
                String login = (String)authDone.params.get("login");
                String storeId = (String)authDone.params.get("storeId");
                String profilType = (String)authDone.params.get("profilType");
                String enhancedProfil = (String)authDone.params.get("enhancedProfil");
                Logger.log(storeId, sessionTrackingId, 7, this+".processSyncResponse()", "AuthenticationDone");        
                AuthInfo authInfo = authDone.authInfo;
                          	
                // get the ClientContext where some information will be stored
                ClientContext clientContext = (ClientContext)CollectingTask.getClientContexts().get( sessionTrackingId);
                if( clientContext== null) {
                    throw new NoSuchProfilException();
                }
                clientContext.setLcaSessionId(lcaSessionId);
                clientContext.setAuthInfo(authInfo);
                clientContext.setLogin(login);
                
                // "merchant" sets profile type 2, and any other value sets 1. A missing profilType
                // leaves the context's current type as it is.
                if(profilType!=null) {                     
                    if(profilType.equals("merchant")) {
                        clientContext.setProfilType(2);
                    } else {
                        clientContext.setProfilType(1);
                    }
                }
                // Authentication itself succeeded here. "1030" is returned when the profile is not
                // enhanced, so callers see a non-zero code even on success.
                if (enhancedProfil!=null && enhancedProfil.equals("true")) {
                    result = "0";
                    clientContext.setEnhancedProfil(true);
                }
                else { 
                    result = "1030";
                    clientContext.setEnhancedProfil(false);
                }                
                Logger.log(storeId, sessionTrackingId, 7, this+".processSyncResponse()",
                    "AuthenticationDone with sessionTrackingId = "+sessionTrackingId+" and lcaSessionId= "+lcaSessionId);
            } else {
              result = error;
              // The failure path also clears the enhanced-profile flag on the session's context, if any.
              ClientContext clientContext = (ClientContext)CollectingTask.getClientContexts().get( sessionTrackingId);
              if (clientContext != null) clientContext.setEnhancedProfil(false);
            }
            return result;
        } //end AuthenticationDone
        else if (object instanceof itlm.directkit.response.InitUrlResponse) { // initUrlResponse
            Logger.log(7, this+".processSyncResponse()", "InitUrlResponse");            
            directKitResponse = (itlm.directkit.response.InitUrlResponse)object;             
            // Get url         
            String url = (String)directKitResponse.params.get("url");
            String id = (String)directKitResponse.params.get("id");   
			String error = (String)directKitResponse.params.get("errorCode");         

            Logger.log(Logger.DEFAULT_STORE_ID, id, 7, this+".processSyncResponse()",
                       "InitUrlResponse Extra Parameter");            
                         
            //Get the IdRecord registered for this id
            IdRecord idRecord = (IdRecord)CollectingTask.getKidClientContexts().get(id);            
            // An unknown id throws before the error code is examined, so the error is then not
            // recorded anywhere.
            if( idRecord == null) {
                throw new NoSuchContextException();
            }
            // An error code of "0" keeps the URL. A non-zero code returns null and records the
            // code on the IdRecord.
            if(error != null && (Integer.parseInt(error)) != 0) {               
                Logger.log(idRecord.getStoreId(), id, 7, this+".processSyncResponse()",
                    "InitUrlResponse Extra Parameter");            
                url=null;
                idRecord.setErrorCode(Integer.parseInt(error));
            }

            return url;            
        } //end InitUrlResponse
        else if (object instanceof itlm.directkit.response.StoreListResponse) {    //Store list response
        	Logger.log(6, this+".processSyncResponse()", "StoreListResponse received.");
			//get the store list           
			itlm.directkit.response.StoreListResponse storeListResponse = (itlm.directkit.response.StoreListResponse)object;
			Vector storeList = storeListResponse.storeList;
			//errorcode:
			String errorCode = (String)storeListResponse.params.get("errorCode");

			if( errorCode != null ) {
			    Logger.log(3, this+".processSyncResponse()", "ErrorCode = "+errorCode);
				// Each known store-list error code maps to a specific message. Any other code
				// throws a ServiceNotAvailableException with no message. A non-numeric code throws
				// NumberFormatException instead.
				switch(Integer.parseInt(errorCode)) {
					case 2101:
						throw new ServiceNotAvailableException("This storeId cannot call this method : modify parameters in DirectLCA database");				
					case 2102:
						throw new ServiceNotAvailableException("Invalid StoreId");				
					case 2103:
						throw new ServiceNotAvailableException("This request creates an error in database");				
					default:
						throw new ServiceNotAvailableException();				
				}
			}
			// storeList is only dereferenced when no errorCode was present.
			Logger.log(7, this+".processSyncResponse()", "StoreListResponse with "+storeList.size()+" stores.");
			return storeList;			
		
		} //end StoreListResponse
        else if (object instanceof itlm.directkit.response.UserStoreIdListResponse) {    //UserStoreIdListResponse
        	Logger.log( 6, this+".processSyncResponse()", "UserStoreIdListResponse received.");
            //get the store list           
			itlm.directkit.response.UserStoreIdListResponse usersIdListResponse = (itlm.directkit.response.UserStoreIdListResponse)object;
			Logger.log(7, this+".processSyncResponse()", usersIdListResponse.toString());
            //errorcode:
            String errorCode = (String)usersIdListResponse.params.get("errorCode");

            // There was one error...
            if( errorCode != null ) {
                Logger.log(3, this+".processSyncResponse()", "ErrorCode = "+errorCode);
                switch(Integer.parseInt(errorCode)) {
                    case 2091:
                        throw new ServiceNotAvailableException("This storeId cannot call this method : update is_partner OR remote_authentication parameters in database");
                    case 2092:
                        throw new ServiceNotAvailableException("Invalid StoreId");
                    case 2093:
                        throw new InvalidParameterException("Invalid UserId : not defined in database");
                    case 2094:
                        throw new ServiceNotAvailableException("This request creates an error in database");
                    case 2095:
                        throw new InvalidParameterException("Invalid lcaSessionId");
                    default:
                        throw new ServiceNotAvailableException();
                }
            }
            // A null id list is logged as 0 stores. It is still returned as null.
            Logger.log(7, this + ".processRequest()",
            "UserStoreIdListResponse with " + ( usersIdListResponse.userStoreIds == null ? 0 : usersIdListResponse.userStoreIds.size() ) + " stores." );
            
            return ( usersIdListResponse.userStoreIds );
        } //end UserStoreIdListResponse
        else if(object instanceof itlm.directkit.response.IdentIpAddrEnabledResponse){
            Logger.log( 6, this+".processSyncResponse()", "IdentIpAddrEnabledResponse received.");
      	    itlm.directkit.response.IdentIpAddrEnabledResponse identIpResponse = (itlm.directkit.response.IdentIpAddrEnabledResponse)object;
    		Logger.log(7, this+".processSyncResponse()", identIpResponse.toString());
            //errorcode:
            String errorCode = (String)identIpResponse.params.get("errorCode");
            // There was one error...
            if( errorCode != null ) {
                Logger.log(3, this+".processSyncResponse()", "ErrorCode = "+errorCode);
                switch(Integer.parseInt(errorCode)) {
                    case 2081:
                        throw new ServiceNotAvailableException("Invalid storeId");
                    case 2082:
                        throw new InvalidParameterException("Invalid IP address parameter");
                    case 4110:
                        throw new ServiceNotAvailableException("SIR Communication failure");
                    case 4120:
                        throw new ServiceNotAvailableException("Identification by Ip address not allowed for this store in LCA database");
                    // Unlike the other list responses, an unknown error code here returns false
                    // instead of throwing.
                    default:
                        // return false if an unknown error occurs
                        return Boolean.valueOf("false");
                }
            }
            // Boolean.valueOf yields true only for "true", ignoring case. A missing or different
            // value yields false.
            return Boolean.valueOf((String)(identIpResponse.params.get("response")));        
        }
        // Any message type not handled above yields null.
        return null;
    }
    
    
/***************************** Secret keys Management ****************************************/
    
    
    /**
     * Renews the secret key of one of the two master logins (act or duration).
     * A new key is requested, the change to this key is asked for and confirmed,
     * the key is stored in Constants and saved in the local configuration, and
     * the result of this saving is sent back.
     * 
     * @param login : the act or the duration master login.
     * @return 0 if the new key was saved in the local configuration, 1130 otherwise
     * @throws NullParameterException  if "login" is null or blank.
     * @throws InvalidParameterException  if "login" is neither the act nor the duration master login.
     * @throws ServiceNotAvailableException  in the other cases of exception or failure .
     */        
    public static synchronized int renewSecretKey(String login) 
                    throws ServiceNotAvailableException, InvalidParameterException, NullParameterException{
        // The method is static synchronized, so only one renewal runs at a time. The shared
        // currentSecretKey relies on this.
        Logger.log(6, instance + ".renewSecretKey(" + login + ")", "");
        int resultCode; 
        Logger.log(6, instance + ".renewSecretKeyDBG1(" + login + ")", "");
        // Get login        
    if ( (login==null) || (login.trim().equals( "")) ) 
            throw new NullParameterException();

        // The master logins are read with their link's settings, so both links are set up first.
        MessageQueue.getInstance(true);
        MessageQueue.getInstance(false);
        // Only the act and duration master logins may be renewed. Everything else is rejected
        // before any request is sent.
        if ( (!login.equals( Constants.actKeyMasterLogin)) &&
             (!login.equals( Constants.durationKeyMasterLogin)) )
            throw new InvalidParameterException("Invalid login");
        // true selects the act login and its keys, and false selects the duration login. The same
        // flag picks the Constants fields and the configuration that is saved.
        boolean isActLogin = login.equals( Constants.actKeyMasterLogin) ?true : false;
  
        Object object = null;
        String request = instance.buildRenewSecretKeyRequest(login);
        String response=null;
        try{
            response = (String)instance.sendXmlRequest( isActLogin, request, object);
        } catch(Exception e) {
            Logger.log(3, instance+".renewSecretKey()", e.toString(), e);
            throw new ServiceNotAvailableException();
        }
  
        if( response == null ) {
            Logger.log( 6, instance+".renewSecretKey(" + login + ")", "ServiceNotAvailableException -> null response.");
            throw new ServiceNotAvailableException();
        }   

        //errorcode???
        if(!response.startsWith( "secretKey" )) { //errorcode received
            Logger.log( 6, instance+".renewSecretKey(" + login + ")",
                    "ServiceNotAvailableException : errorCode is " + response);
            throw new ServiceNotAvailableException();
        }                    
        // Tokens are split on whitespace. If the response holds no second token, nextToken throws
        // NoSuchElementException, which is not wrapped.
        java.util.StringTokenizer st = new java.util.StringTokenizer( response);
        String command = st.nextToken();
        
  
        // The prefix check above still lets through a first token such as "secretKeyX". This
        // branch rejects that case.
        if(command.equals( "secretKey")) {
            currentSecretKey = st.nextToken();
        } else {  
            throw new ServiceNotAvailableException("NOK received from DLCA for secret key renewal.");
        }

        Logger.log( 6, instance + ".renewSecretKeyDBG1b" , "login=" + login
            + ", newKey=***");

        String changeKeyRequest = instance.buildChangeToNewKeyRequest();
        String changeKeyResponse = null;
        try{  
            // The change request is sent together with the new key just received. This step has to
            // come after the renewal response and before the key is stored locally.
            changeKeyResponse = (String)instance.sendXmlRequestAndWait( isActLogin, 
                                                                                          changeKeyRequest, 
                                                                                          currentSecretKey,
                                                                                          null);
        } catch(Exception e){
            Logger.log(3, instance+".renewSecretKey("+login+")", e.toString(), e);
            throw new ServiceNotAvailableException();
        }

        if(changeKeyResponse == null) {
            Logger.log( 6, instance+".renewSecretKey("+login+")", "ServiceNotAvailableException -> null response.");
            throw new ServiceNotAvailableException();
        }        
  
        // getResponse maps a successful ChangeToNewKeyResponse to "0". Anything else aborts before
        // local state is touched.
        if(!changeKeyResponse.equals( "0")) { //errorcode received
            Logger.log( 6, instance+".renewSecretKey("+login+")",
                    "ServiceNotAvailableException : errorCode is "+changeKeyResponse);
            throw new ServiceNotAvailableException();
        }                                        

        // Now change key is done, then we wait up to one minute
        //   before going on; a null key afterwards means a failure.
    synchronized(asyncLock){
          try{
            asyncLock.wait( 60000L);
          } catch(InterruptedException e) {
            Logger.log(3, "DirectKit.renewSecretKey()", e.toString(), e);
            throw new ServiceNotAvailableException();
          }
        }//end synchro

        // currentSecretKey is a shared static field, so it is checked again after the wait. A null
        // value aborts before Constants is changed.
        if(currentSecretKey == null) {
          throw new ServiceNotAvailableException( "newKey is null for login "+login+" .");                    
        }            
            // set the key value       
        if (isActLogin)   {
                Constants.actSecretKey = currentSecretKey;    
        } else{
                Constants.durationSecretKey = currentSecretKey;  
        }

        Logger.log( 6, instance + ".renewSecretKeyDBG1c" , "login=" + login
            + ", newKey=***");
            
        // dateDernier maj secret key...
        if (isActLogin){
            Logger.log( 6, instance + ".renewSecretKeyDBG1d" , "Constants.ACT_SECRET_KEY=***");
            // The update time is recorded in milliseconds since the epoch, whatever the save
            // outcome.
            Constants.actLastKeyUpdate = System.currentTimeMillis();
        }else{     
            Logger.log( 6, instance + ".renewSecretKeyDBG1d" , "Constants.DURATION_SECRET_KEY=***");
            Constants.durationLastKeyUpdate = System.currentTimeMillis();

        }

        // 0 only if the new key was saved in the local configuration
        resultCode = 1130; //error was found during the saving of the new secret key in the configuration.
  
        if ( Constants.saveDirectLcaConfiguration( isActLogin) ) 
            resultCode = 0;
    
    
        // The server is told whether the local save succeeded. A failed save with an acknowledged
        // "0" returns 1130 rather than throwing.
        String saveKeyRequest = instance.buildSaveNewKeyRequest( resultCode == 0 ? true : false);
        response = null;
    
        try{
            response = (String)instance.sendXmlRequest( isActLogin, saveKeyRequest, object);                                                 
        } catch(Exception e){ 
            Logger.log(3, instance+".renewSecretKey("+login+")", e.toString(), e);
            throw new ServiceNotAvailableException();
        }
    
        if(response == null) {
            Logger.log( 6, instance+".renewSecretKey("+login+")", "ServiceNotAvailableException -> null response.");
            throw new ServiceNotAvailableException();
        }   
    
        // Any reply other than "0" throws, even though the key has already been changed and stored
        // locally.
        if(!response.equals( "0")) { //errorcode received
            Logger.log( 6, instance+".renewSecretKey("+login+")",
                    "ServiceNotAvailableException : errorCode is "+response);
            throw new ServiceNotAvailableException();
        }                                            
        Logger.log( 6, instance + ".renewSecretKeyDBG2(" + login + ")", "");
        return resultCode;   

    }

    
	
	/**
	 * Rounds to two decimals through Math.round, so halves go up: 2.345 gives 234.5 cents, which
	 * becomes 235, and the result is 2.35. Because doubles are binary, a value printed as x.xx5
	 * may sit just below the half and round down.
	 */
	private static double roundToCents(double amount)
	{
        return Math.round(amount*100)/(double)100;
	}

    private Object sendXmlRequest(boolean act, String xmlRequest, Object pendingObject) throws ServiceNotAvailableException,Exception {
        return sendXmlRequestAndWait(act,xmlRequest,null,pendingObject);
    }

    private Object sendXmlRequestAndWait(boolean act, String xmlRequest, String newSecretKey, Object pendingObject) throws ServiceNotAvailableException,Exception {
        ResponseMessage msg = null;
        Object response = null;
        try {
			msg = new ResponseMessage(CollectingTask.createRequestID(),xmlRequest);
            CollectingTask.getSyncRequests().put(msg.getId(),msg);
            // The lock on msg is taken before the message is queued so that whatever answers it
            // cannot call notify before this thread reaches wait; the response would otherwise be
            // missed and the thread would block.
            synchronized (msg) {
				if (act) Logger.log(7,this+".sendDLCACommunicationHandlerNewXmlRequest()","Act, send Message("+msg.getId()+")="+msg.getRequest());
				else Logger.log(7,this+".sendDLCACommunicationHandlerNewXmlRequest()","Duration, send Message("+msg.getId()+")="+msg.getRequest());
				synchronized(MessageQueue.getInstance(act)) {
		            MessageQueue.getInstance(act).send(msg);
		            if (newSecretKey != null) MessageQueue.getInstance(act).bindSession(newSecretKey);
				}
				if (act) Logger.log(7,this+".sendDLCACommunicationHandlerNewXmlRequest()","Act, wait SynRequest="+msg.getId());
				else Logger.log(7,this+".sendDLCACommunicationHandlerNewXmlRequest()","Duration, wait SynRequest="+msg.getId());
	            // The wait ends with the response, or when the request expires (CollectingTask removes
	            // it and wakes this thread); getResponse then decides what the caller sees.
	            do msg.wait();
	            while (msg.getResponse() == null && CollectingTask.getSyncRequests().get(msg.getId()) == msg);
            }
			if (act) Logger.log(7,this+".sendDLCACommunicationHandlerNewXmlRequest()","Act, wait SynRequest notified="+msg.getId());
			else Logger.log(7,this+".sendDLCACommunicationHandlerNewXmlRequest()","Duration, wait SynRequest notified="+msg.getId());
			
            response = getResponse(msg);
            if (act) Logger.log(7,this+".sendDLCACommunicationHandlerNewXmlRequest()","Act, response("+msg.getId()+")  = " + ((response != null)?response.toString():null));
            else Logger.log(7,this+".sendDLCACommunicationHandlerNewXmlRequest()","Duration, response("+msg.getId()+")  = " + ((response != null)?response.toString():null));
        } catch (Exception e) {
			if (act) Logger.log(7,this+".sendDLCACommunicationHandlerNewXmlRequest()","Act : "+e.toString(),e);
			else Logger.log(7,this+".sendDLCACommunicationHandlerNewXmlRequest()","Duration : "+e.toString(),e);
            throw e;
        }
        // A null response with a pending object still at status 0 is marked 1010, so a pending
        // request that never got an answer is not left looking untouched. Statuses other than 0
        // are kept as they are.
        if ((response == null) && (pendingObject != null)) {
            if (pendingObject instanceof ClientContext) {
                ClientContext pending = ((ClientContext)pendingObject);
                if(pending.getStatus() == 0) {
                    pending.setStatus(1010);                    
                }
            }
            if (pendingObject instanceof IdRecord) {
                IdRecord pending = ((IdRecord)pendingObject);
                if(pending.getStatus() == 0) {
                    pending.setStatus(1010);                    
                }
            }
        }
        return response;
    }
    protected static long sendSystest(boolean act) throws Exception {
        ResponseMessage msg = null;
        try {
            if (act) {
				Logger.log(7,instance+".sendSystest()","Act");
	            // The system test uses the fixed id "00000000" on the act queue and "99999999" on
	            // the other queue instead of nextMessageId, so a second test on the same queue
	            // replaces the earlier entry in the message registry.
	            msg = new ResponseMessage("00000000",instance.buildSysTestRequest(System.currentTimeMillis()));
	            CollectingTask.getSyncRequests().put("00000000",msg);
            }
			else {
				Logger.log(7,instance+".sendSystest()","Duration");
	            msg = new ResponseMessage("99999999",instance.buildSysTestRequest(System.currentTimeMillis()));
	            CollectingTask.getSyncRequests().put("99999999",msg);
			}
            synchronized (msg) {
                MessageQueue.getInstance(act).send(msg);
                do msg.wait();
                while (msg.getResponse() == null && CollectingTask.getSyncRequests().get(msg.getId()) == msg);
            }
            Object response = MessageParser.parse(msg.getResponse());
            // A null parse result resets the queue and returns -1 instead of throwing; callers
            // have to treat -1 as a failed test.
            if(response == null) {
                MessageQueue.getInstance(act).reset();
                return -1;
            }                
            // The "epoch" value of the response is returned as a long; a missing or non-numeric
            // value makes this throw, and the catch below logs it and throws it on.
            return Long.parseLong((String)((XmlResponse) response).params.get("epoch"));
        } catch (Exception e) {
			if (act) Logger.log(3,instance+".sendSystest()","Act, ERROR "+e.toString(),e);
			else Logger.log(3,instance+".sendSystest()","Duration, ERROR "+e.toString(),e);
            throw e;
        }
    }

    /**
     * This method is called by the merchant to settle the bill, once the service
     * has been executed and the final billing amounts are known.
     * All amounts and the rate are rounded to two decimals before they are checked.
     *
     * @param storeId Identifies the merchant.
     * @param ddrefid Reference id of the associated DD Request.
     * @param goodsTotalNoVATAmount Total amount for items ordered excluding VAT and shipping charges.
     *        This must be greater than 0.
     * @param goodsTotalVATAmount Total VAT amount for ordered items. This must not be negative.
     * @param invoiceTotalAmount Final billing amount for the Invoice. This must be greater than 0.
     * @param shippingNoVATAmount Amount for shipping charges, excluding VAT. This must not be negative.
     * @param shippingVATAmount VAT amount for shipping charges. This must not be negative.
     * @param shippingVATRate VAT rate in percentage for shipping charges.
     *        This must be a double between 0 (included) and 100 (not included).
     * @param shipperName Name of the shipper, at most 255 characters. It is required when a shipping amount is set.
     * @throws itlm.directkit.NoSuchDebitRequestReferenceException No DD Request is known for the specified ref_id.
     * @throws itlm.directkit.InvalidStoreIdException The specified store id is not the one used to perform the DD Request for the specified ref_id.
     * @throws itlm.directkit.ServiceNotAvailableException The service is not available when the merchant tries to settle the bill. 
     * @throws itlm.directkit.InvalidParameterException One of the input parameters is invalid.
     * @throws itlm.directkit.InvalidInvoiceException The invoice data is invalid.
     * @return the result code of the server, or <code>1100</code> when no response was received.
     */
public static int settleInvoice(String storeId, String ddrefid, double goodsTotalNoVATAmount, double goodsTotalVATAmount, double invoiceTotalAmount, double shippingNoVATAmount, double shippingVATAmount, double shippingVATRate, String shipperName) throws NoSuchDebitRequestReferenceException,InvalidStoreIdException,ServiceNotAvailableException,InvalidParameterException,InvalidInvoiceException {
  Logger.log(storeId,Logger.NO_CONTEXT,6,instance+".settleInvoice("+storeId+","+ddrefid+","+goodsTotalNoVATAmount+","+goodsTotalVATAmount+","+invoiceTotalAmount+","+shippingNoVATAmount+","+shippingVATAmount+","+shippingVATRate+","+shipperName+")","");
		
  if (storeId == null || storeId.trim().equals("")) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".newInvoice()","InvalidStoreIdException");
    throw new InvalidStoreIdException();
  }
  if (ddrefid == null || ddrefid.trim().equals("")) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".newInvoice()","NoSuchDebitRequestReferenceException");
    throw new NoSuchDebitRequestReferenceException();
  }
        
  Invoice ddPending = (Invoice)CollectingTask.getDdPendings().get(ddrefid);
  if (ddPending == null) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".settleInvoice()","NoSuchDebitRequestReferenceException");
    throw new NoSuchDebitRequestReferenceException();
  }
  if (!ddPending.getStoreId().equals(storeId)) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".settleInvoice()","InvalidStoreIdException");
    throw new InvalidStoreIdException();
  }

  // All amounts and the rate are rounded before any check, so the limits and tolerances below
  // apply to the rounded values. For example, 0.004 becomes 0 and then fails the "greater than 0"
  // check.
  goodsTotalNoVATAmount = roundToCents(goodsTotalNoVATAmount);
  goodsTotalVATAmount = roundToCents(goodsTotalVATAmount);
  invoiceTotalAmount = roundToCents(invoiceTotalAmount);
  shippingNoVATAmount= roundToCents(shippingNoVATAmount);
  shippingVATAmount= roundToCents(shippingVATAmount);
  shippingVATRate= roundToCents(shippingVATRate);

  if (goodsTotalNoVATAmount<= 0) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".settleInvoice("+storeId+","+ddrefid+","+goodsTotalNoVATAmount+","+goodsTotalVATAmount+","+invoiceTotalAmount+","+shippingNoVATAmount+","+shippingVATAmount+","+shippingVATRate+","+shipperName+")","InvalidParameterException");
    throw new InvalidParameterException("goodsTotalNoVATAmount <= 0");
  }
  if (goodsTotalNoVATAmount> Constants.maxAmount) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".settleInvoice("+storeId+","+ddrefid+","+goodsTotalNoVATAmount+","+goodsTotalVATAmount+","+invoiceTotalAmount+","+shippingNoVATAmount+","+shippingVATAmount+","+shippingVATRate+","+shipperName+")","InvalidParameterException");
    throw new InvalidParameterException("goodsTotalNoVATAmount exceed max value");
  }
  if (goodsTotalVATAmount< 0) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".settleInvoice("+storeId+","+ddrefid+","+goodsTotalNoVATAmount+","+goodsTotalVATAmount+","+invoiceTotalAmount+","+shippingNoVATAmount+","+shippingVATAmount+","+shippingVATRate+","+shipperName+")","InvalidParameterException");
    throw new InvalidParameterException("goodsTotalVATAmount < 0");
  }
  if (goodsTotalVATAmount> Constants.maxAmount) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".settleInvoice("+storeId+","+ddrefid+","+goodsTotalNoVATAmount+","+goodsTotalVATAmount+","+invoiceTotalAmount+","+shippingNoVATAmount+","+shippingVATAmount+","+shippingVATRate+","+shipperName+")","InvalidParameterException");
    throw new InvalidParameterException("goodsTotalVATAmount exceed max value");
  }
  if (invoiceTotalAmount <= 0) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".settleInvoice("+storeId+","+ddrefid+","+goodsTotalNoVATAmount+","+goodsTotalVATAmount+","+invoiceTotalAmount+","+shippingNoVATAmount+","+shippingVATAmount+","+shippingVATRate+","+shipperName+")","InvalidParameterException");
    throw new InvalidParameterException("invoiceTotalAmount <= 0");
  }
  if (invoiceTotalAmount > Constants.maxAmount) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".settleInvoice("+storeId+","+ddrefid+","+goodsTotalNoVATAmount+","+goodsTotalVATAmount+","+invoiceTotalAmount+","+shippingNoVATAmount+","+shippingVATAmount+","+shippingVATRate+","+shipperName+")","InvalidParameterException");
    throw new InvalidParameterException("invoiceTotalAmount exceed max value");
  }
  if (shippingNoVATAmount < 0) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".settleInvoice("+storeId+","+ddrefid+","+goodsTotalNoVATAmount+","+goodsTotalVATAmount+","+invoiceTotalAmount+","+shippingNoVATAmount+","+shippingVATAmount+","+shippingVATRate+","+shipperName+")","InvalidParameterException");
    throw new InvalidParameterException("shippingNoVATAmount < 0");
  }
  if (shippingNoVATAmount > Constants.maxAmount) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".settleInvoice("+storeId+","+ddrefid+","+goodsTotalNoVATAmount+","+goodsTotalVATAmount+","+invoiceTotalAmount+","+shippingNoVATAmount+","+shippingVATAmount+","+shippingVATRate+","+shipperName+")","InvalidParameterException");
    throw new InvalidParameterException("shippingNoVATAmount exceed max value");
  }
  if (shippingVATAmount < 0) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".settleInvoice("+storeId+","+ddrefid+","+goodsTotalNoVATAmount+","+goodsTotalVATAmount+","+invoiceTotalAmount+","+shippingNoVATAmount+","+shippingVATAmount+","+shippingVATRate+","+shipperName+")","InvalidParameterException");
    throw new InvalidParameterException("shippingVATAmount < 0");
  }
  if (shippingVATAmount > Constants.maxAmount) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".settleInvoice("+storeId+","+ddrefid+","+goodsTotalNoVATAmount+","+goodsTotalVATAmount+","+invoiceTotalAmount+","+shippingNoVATAmount+","+shippingVATAmount+","+shippingVATRate+","+shipperName+")","InvalidParameterException");
    throw new InvalidParameterException("shippingVATAmount exceed max value");
  }
  if (shippingVATRate < 0) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".settleInvoice("+storeId+","+ddrefid+","+goodsTotalNoVATAmount+","+goodsTotalVATAmount+","+invoiceTotalAmount+","+shippingNoVATAmount+","+shippingVATAmount+","+shippingVATRate+","+shipperName+")","InvalidParameterException");
    throw new InvalidParameterException("shippingVATRate < 0");
  }
  if (shippingVATRate >= 100) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".settleInvoice("+storeId+","+ddrefid+","+goodsTotalNoVATAmount+","+goodsTotalVATAmount+","+invoiceTotalAmount+","+shippingNoVATAmount+","+shippingVATAmount+","+shippingVATRate+","+shipperName+")","InvalidParameterException");
    throw new InvalidParameterException("shippingVATRate exceed max value");
  }
  if (shipperName != null && shipperName.length() > 255) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".settleInvoice("+storeId+","+ddrefid+","+goodsTotalNoVATAmount+","+goodsTotalVATAmount+","+invoiceTotalAmount+","+shippingNoVATAmount+","+shippingVATAmount+","+shippingVATRate+","+shipperName+")","InvalidParameterException");
    throw new InvalidParameterException("shipperName is null or exceed max size");
  }
  
  // An empty or blank shipper name is only rejected when some shipping amount is above 0; with no
  // shipping it may be null.
  if ((shipperName == null || shipperName.trim().equals("")) && (shippingNoVATAmount >0 || shippingVATAmount>0)) {
    throw new InvalidParameterException("No shipperName while shipping amount is not null !");
  }
  
  // The shipping VAT must match net times rate within one cent. For example, 10.00 at 19.6% gives
  // 1.96, so a shippingVATAmount of 1.95 to 1.97 passes and 1.98 fails.
  double shippingAmount= roundToCents(shippingVATAmount - roundToCents((shippingNoVATAmount*shippingVATRate)/100));
  
  if (Math.abs(shippingAmount)>0.01) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".settleInvoice()","Invalid shipping VAT Amount : "+shippingVATAmount+"!= Round("+shippingNoVATAmount+" * "+shippingVATRate+"/100)");
    throw new InvalidInvoiceException("Invalid shipping VAT Amount");
  }
  
  // An invoice can only be settled for a debit request that carries at least one item, because the
  // totals below are checked against those items.
  if (ddPending.getItems().size()<1) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".settleInvoice()","InvalidInvoiceException(No Item in ddPending for this invoice)");
    throw new InvalidInvoiceException("No Item for this invoice");
  }
  
  int nbItems=0;
  InvoiceItem thisItem=null;
  Hashtable tmpVAT = new Hashtable();
  double tmpAmount=0;
  double tmpTotal=0;
        
  // sums the item amounts per VAT rate
  Enumeration items = ddPending.getItems().elements();
  while (items.hasMoreElements()) {
    thisItem = (InvoiceItem) items.nextElement();
    // nbItems counts quantities, not lines, so it sets the rounding tolerance below. Three lines
    // of quantity 2 give 0.06.
    nbItems = nbItems + thisItem.quantity;
    // Items are grouped by their exact double VAT rate, so 19.6 and 19.60000001 end up as separate
    // groups and are rounded separately.
    if (tmpVAT.containsKey(new Double(thisItem.vatRate))) {
      tmpAmount = ((Double)tmpVAT.get(new Double(thisItem.vatRate))).doubleValue();
      tmpVAT.put(new Double(thisItem.vatRate),new Double(tmpAmount + thisItem.noVatAmount));
    }
    else {
      tmpVAT.put(new Double(thisItem.vatRate),new Double(thisItem.noVatAmount));
    }
  }
  
  tmpAmount=0;
  tmpTotal=0;
  Double key=new Double(0);
  Enumeration keys = tmpVAT.keys();
  while (keys.hasMoreElements()) {
    key = (Double)keys.nextElement();
    // Each group's net sum is rounded before it is added, and each group's VAT is rounded per
    // group. For example, items of 10.00 and 5.00 at 20% give a net of 15.00 and VAT of 3.00.
    tmpAmount=roundToCents(tmpAmount+roundToCents(((Double)tmpVAT.get(key)).doubleValue()));
    tmpTotal=roundToCents(tmpTotal+roundToCents((key.doubleValue()*((Double)tmpVAT.get(key)).doubleValue())/100));
  }
  
  // Each item unit may account for one cent of rounding between the merchant's totals and the
  // recomputed sums.
  double maxRounding = 0.01 * nbItems;
  
  //the max deviation of the sum of items compared to the total no vat
  if (Math.abs(roundToCents(goodsTotalNoVATAmount -  tmpAmount)) > maxRounding) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".settleInvoice()","InvalidInvoiceException(Invalid Total No Vat Amount) : "+goodsTotalNoVATAmount+" != "+tmpAmount);
    throw new InvalidInvoiceException("Invalid Total No Vat Amount");
  }

  //the max deviation of the sum of items compared to the total vat
  if (Math.abs(roundToCents(goodsTotalVATAmount -  tmpTotal)) > maxRounding) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".settleInvoice()","InvalidInvoiceException(Invalid Total Vat Amount) : "+goodsTotalVATAmount+" != "+tmpTotal);
    throw new InvalidInvoiceException("Invalid Total Vat Amount");
  }
  
  //the rounding deviations of the items plus 2 cents are allowed on the total
  if (Math.abs(roundToCents(invoiceTotalAmount - roundToCents(goodsTotalNoVATAmount + goodsTotalVATAmount + shippingNoVATAmount + shippingVATAmount)))>(2*maxRounding + 0.02)) {
    Logger.log(storeId,Logger.NO_CONTEXT,4,instance+".settleInvoice()","Invalid Invoice Total Amount : "+invoiceTotalAmount+"!="+goodsTotalNoVATAmount+" + "+goodsTotalVATAmount+" + "+shippingNoVATAmount+" + "+shippingVATAmount);
    throw new InvalidInvoiceException("Invalid Invoice Total Amount");
  }

  // The test store is answered by DemoGateway and nothing is sent to the server; the invoice
  // source is set before that call.
  if (storeId.equals(DemoGateway.DEMO_STORE_ID)) {
      ddPending.setInvoiceSource("InvoiceTestKit");
      return DemoGateway.settleInvoice(ddrefid,goodsTotalNoVATAmount,goodsTotalVATAmount,invoiceTotalAmount,shippingNoVATAmount,shippingVATAmount,shippingVATRate,shipperName);
  }

  String xmlRequest = instance.buildDdRequest(storeId,ddPending,goodsTotalNoVATAmount,goodsTotalVATAmount,invoiceTotalAmount,shippingNoVATAmount,shippingVATAmount,shippingVATRate, shipperName);
  // Send XML request to server
  String ddResponse = null;
  try {
    // Any failure while sending, including an interrupted wait, reaches the caller only as
    // ServiceNotAvailableException.
    ddResponse = (String)instance.sendXmlRequest(true,xmlRequest, null);
  } catch (Exception e) {
		Logger.log(3,instance+".settleInvoice()",""+e.toString(),e);
    throw new ServiceNotAvailableException();
  }
  Logger.log(7,instance+".settleInvoice()","response="+ddResponse);
  // A null reply returns 1100 instead of a server code, as the method documentation states.
  if (ddResponse == null)
    return 1100;
  // A non-numeric reply throws NumberFormatException, which is not among the declared exceptions.
  return Integer.parseInt(ddResponse);
}

    public static void stop(String contextId) throws ServiceNotAvailableException,NoSuchContextException,NullParameterException {
        ResponseMessage msg = null;
        Logger.log(Logger.NO_STORE,contextId,7,instance+".stop("+contextId+")","");
        if (contextId == null || contextId.trim().equals("")) {
            Logger.log(Logger.NO_STORE,Logger.NO_CONTEXT,4,instance+".stop()","NullParameterException");
            throw new NullParameterException();
        }
        IdRecord pending = (IdRecord)CollectingTask.getKidClientContexts().get(contextId);
        if(pending == null) {
            Logger.log(Logger.NO_STORE,contextId,4,instance+".stop()","NoSuchContextException");
            throw new NoSuchContextException();
        }
        String storeId = pending.getStoreId();
        // The stop request is only sent when Constants.plugged is false, and it does not wait for
        // an answer. The pending entry is marked stopped in either case, but only if the send did
        // not fail.
        if(!Constants.plugged) {
	        try {
	            // "013" is passed to buildStopRequest as given.
	            msg = new ResponseMessage(CollectingTask.createRequestID(),instance.buildStopRequest(contextId,"013"));
	            MessageQueue.getInstance(false).send(msg);
	        } catch (Exception e) {
				Logger.log(storeId,contextId,4,instance+".stop()",""+e.toString(),e);
	            throw new ServiceNotAvailableException();
	        }
        }
        pending.setStopped(true);
        // Stopped is set before running is cleared; both are left on the registry entry and not
        // removed.
        pending.setRunning(false);
        Logger.log(storeId,contextId,7,instance+".stop() ended","");
    }

    /**
     * This method waits for the authentication response for the given session tracking id.
     * <p>If a pending authentication exists for the tracking id and has no response yet,
     * the calling thread is blocked until it is notified.
     * </p>
     * 
     * @param storeId Identifies the merchant.
     * @param sessionTrackingId an identifier that makes the correspondance between a request and 
     * the associated callback to the caller application.
     * @throws java.lang.InterruptedException The waiting thread can be interrupted by the <code>Thread.interrupt()</code> method.
     * @throws itlm.directkit.NullParameterException An input parameter is null or empty. 
     */
    public static void waitForAuthenticationResponse(String storeId, String sessionTrackingId) throws InterruptedException, NullParameterException {
		Logger.log(storeId,sessionTrackingId,6,instance+".waitForAuthenticationResponse("+storeId+","+sessionTrackingId+")","BEGIN");
        if(storeId==null || storeId.trim().equals("") || sessionTrackingId == null || sessionTrackingId.trim().equals("")) {
			Logger.log(storeId,sessionTrackingId,4,instance+".waitForAuthenticationResponse()","NullParameterException");
            throw new NullParameterException();
        }
        // An unknown tracking id returns at once without waiting and without an error.
        DiPending diPending = (DiPending)CollectingTask.getDiPendings().get(sessionTrackingId);
        if (diPending != null) {
        	synchronized (diPending) {
				try {
					// The response is checked under the same lock used for wait, so a response
					// stored before this point is seen and the thread does not block. The wait
					// ends with the response, or when the pending entry is gone.
					while (diPending.getResponse() == null && CollectingTask.getDiPendings().get(sessionTrackingId) == diPending) {
						Logger.log(storeId,sessionTrackingId,7,instance+".waitForAuthenticationresponse()","wait on diPending sessionTrackingId="+sessionTrackingId);
						diPending.wait();
					}
					Logger.log(storeId,sessionTrackingId,6,instance+".waitForAuthenticationresponse()","END");
				} catch (InterruptedException e) {
					Logger.log(storeId,sessionTrackingId,3,instance+".waitForAuthenticationResponse()",""+e.toString(),e);
					throw e;
				}
        	}
        }
    }

    /**
     * Suspend le thread courant en attendant la reponse d'autorisation d'un client.
     * 
     * @param storeId identifiant du magasin, transmis au journal.
     * @param sessionTrackingId identifiant de la session, transmis au journal.
     * @param urlRedirect l'URL de redirection (cle de DaPending).
     * @throws NullParameterException un parametre d'entree est <code>null</code> ou vide.
     * @throws InterruptedException interruption de l'objet en attente.
     *
     */
    public static void waitForAuthorisationResponse(String storeId, String sessionTrackingId, String urlRedirect) throws NullParameterException, InterruptedException
    {
        // Journal.
        itlm.logging.Logger.log(storeId, sessionTrackingId, 6, instance + ".waitForAuthorisationResponse(" + storeId + "," + sessionTrackingId + ")", "BEGIN");

        // Teste la validite des parametres recus
        if (storeId == null || storeId.trim().equals("") || sessionTrackingId == null || sessionTrackingId.trim().equals("") ||
            urlRedirect == null || urlRedirect.trim().equals("")) {
            // A blank argument is rejected in the same way as a null one. trim() makes a value
            // made only of spaces count as empty.
            itlm.logging.Logger.log(storeId, sessionTrackingId, 4, instance + ".waitForAuthorisationResponse()", "NullParameterException");
            // The check runs before any lookup, so a rejected call never touches the pending map.
            throw new NullParameterException();
        }
        
        // Recherche la demande d'autorisation en attente
        DaPending daPending = (DaPending) CollectingTask.getDaPendings().get(urlRedirect);

        // Teste si une demande est en attente
        if (daPending != null) {
        	// Object.wait() may only be called while holding the object's monitor; without this
        	// block it would throw IllegalMonitorStateException. The lock is taken on the pending
        	// request itself, so only threads that use the same urlRedirect contend for it.
        	synchronized (daPending) {
        	       	// Suspension en attente d'un evenement, ou de l'interruption du thread
        		try {
	                // Attend que la reponse a la requete soit operee.
	                while (daPending.getResponse() == null && CollectingTask.getDaPendings().get(urlRedirect) == daPending) {
                        // This line is logged only when the thread really suspends. If a response
                        // was already present, the method goes straight to the END log.
                        itlm.logging.Logger.log(storeId, sessionTrackingId, 7, instance + ".waitForAuthorisationResponse()", "wait on daPending urlRedirect=" + urlRedirect);
	                    // The null test and the wait happen under the same monitor, so a response
	                    // already stored before this point is seen here and the thread does not
	                    // wait for it. Object.wait() gives up this lock while the thread is
	                    // suspended and takes it back before returning.
	                    daPending.wait();
	                }
	                
	                // Journal.
	                itlm.logging.Logger.log(storeId, sessionTrackingId, 6, instance + ".waitForAuthorisationResponse()", "END");
        		}
        		catch (InterruptedException e) {
	                // Journal.
	                itlm.logging.Logger.log(storeId, sessionTrackingId, 3, instance + ".waitForAuthorisationResponse() ", " ".concat(e.toString()), e);

        		    // Re-lance l'exception
                    throw e;
                }
        	}
        }
        // The method also returns normally when no request is pending for urlRedirect. In that
        // case nothing is waited for and nothing is thrown, so the caller cannot tell this case
        // from a completed wait.
        return;
    }

    /**
     * Construit la chaine de caracteres du contenu du message XML initial.
     *
     * @param strAttrId Texte de l'identifiant de la requete.
     * @return une chaine de caracteres.
     */
    private String buildAckStartRequest(String strAttrId, int code) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("ackstart");

        // Insere l'identifiant de la requete.
        elemRequest.setAttribute("id", itlm.common.XmlUtil.escape(strAttrId));

        // Insere le code.
        elemRequest.setAttribute("code", itlm.common.XmlUtil.escape(Integer.toString(code)));

        // Insere cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**
     * Construit la chaine de caracteres d'acquittement de test de systeme en entree
     * du contenu du message XML.
     *
     * @param epoch Valeur de l'attribut epoch.
     * @return une chaine de caracteres.
     */
    private String buildAckSysTestRequest(long epoch) {

        // Cree un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("acksystest");

        // Insere l'attribut epoch.
        elemRequest.setAttribute("epoch", itlm.common.XmlUtil.escape(Long.toString(epoch)));

        // Insere cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**  
     * Construit et initialise la chaine de caracteres de requete de changement vers une
     * nouvelle cle secrete.
     *
     * @return une chaine de caracteres.
     */
    private String buildChangeToNewKeyRequest() {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("changeToNewKeyRequest");
        
        // Insere cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**  
     * Construit et initialise la chaine de caracteres de la requete de demande
     * d'autorisation, ou de son annulation.
     *
     * @return une chaine de caracteres.
     */
    private String buildDaRequest(String operatorName, String sessionTrackingId, double euroAmount, String currencyCode,
                                  int typeOfGoods, String backUrl, String orderNumber, String deliveryAddress1,
                                  String deliveryAddress2, String deliveryPostalCode, String deliveryTown,
                                  String deliveryCountryCode, String refDA, boolean onCancelTransaction) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("daRequest");

        // Insere le nom de l'operateur
        elemRequest.setAttribute("storeId", itlm.common.XmlUtil.escape(operatorName));

        // Operation d'annulation de la transaction ?
        if (onCancelTransaction) {
	        // Demande d'annulation.
            elemRequest.setAttribute("cancelDa", "true");
            // A cancellation carries only storeId, cancelDa and refDA. The method returns here, so
            // no session, amount, address or lcaSessionId attribute is added to a cancel request.
            elemRequest.setAttribute("refDA", itlm.common.XmlUtil.escape(refDA));

            // Insere cet element au document.
            docRequest.appendChild(elemRequest);

            // Retourne le contenu de la construction, sous forme de chaine de caracteres.
            return itlm.common.XmlUtil.serialize(docRequest);
        }
        else {
        	// Demande d'autorisation ordinaire.
            elemRequest.setAttribute("cancelDa", "false");

            // Insere l'identifiant de la session de l'internaute.
            elemRequest.setAttribute("sessionTrackingId", itlm.common.XmlUtil.escape(sessionTrackingId));

        	// Insere le montant total de la transaction
            elemRequest.setAttribute("amount", itlm.common.XmlUtil.escape(String.valueOf(euroAmount)));
    
            // Insere le code de la devise.
            elemRequest.setAttribute("currency", itlm.common.XmlUtil.escape(currencyCode));

            // Insere le type de marchandises.
            elemRequest.setAttribute("typeOfGoods", itlm.common.XmlUtil.escape(String.valueOf(typeOfGoods)));

            // Insere l'URL de retour.
            elemRequest.setAttribute("backUrl", itlm.common.XmlUtil.escape(backUrl));
    
            // L'adresse de livraison est optionnelle : elle n'est inseree que si sa premiere ligne est definie.
            if (deliveryAddress1 != null) {
                // The whole address block depends only on the first line being non-null. An empty
                // first line is still written, after being trimmed.
                elemRequest.setAttribute("deliveryAddress1", itlm.common.XmlUtil.escape(deliveryAddress1.trim()));
                // The second address line is optional and is left out when null or blank.
                if (deliveryAddress2 != null && !deliveryAddress2.trim().equals("")) {
                    elemRequest.setAttribute("deliveryAddress2", itlm.common.XmlUtil.escape(deliveryAddress2.trim()));
                }
                // Postal code, town and country code are written whenever the first line is
                // present.
                elemRequest.setAttribute("deliveryPostalCode", itlm.common.XmlUtil.escape(deliveryPostalCode.trim()));
                elemRequest.setAttribute("deliveryTown", itlm.common.XmlUtil.escape(deliveryTown.trim()));
                elemRequest.setAttribute("deliveryCountryCode", itlm.common.XmlUtil.escape(deliveryCountryCode.trim()));
            }
    
            // Insere le numero de la commande si present.
            if (orderNumber != null && !orderNumber.trim().equals("")) {
    	        // A blank order number leaves the attribute out entirely. The value is written
    	        // untrimmed.
    	        elemRequest.setAttribute("orderNumber", itlm.common.XmlUtil.escape(orderNumber));
            }
        }
        
        // Identification de la session externe, si necessaire
        ClientContext authPending;            // Authentification en attente
        // This step runs only for an ordinary authorisation, because the cancel branch has already
        // returned. An lcaSessionId is attached only if an authentication for this session is
        // still pending and holds one.
        PendingMap  authPendingMap = CollectingTask.getClientContexts();  
        if (authPendingMap != null) {
        	// sessionTrackingId is the key in the authentication map. If no entry exists, the
        	// request is sent without lcaSessionId.
        	authPending = (ClientContext) authPendingMap.get(sessionTrackingId);
        	if (authPending != null) {
        		String lcaSessionId = authPending.getLcaSessionId();
        		// A pending authentication without an external session id adds no attribute,
        		// rather than an empty one.
        		if (lcaSessionId != null) {
        			elemRequest.setAttribute("lcaSessionId", itlm.common.XmlUtil.escape(lcaSessionId));
        		}
        	}
        }

        // Insere cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**  
     * Construit et initialise la chaine de caracteres de la requete de generation
     * d'une demande de paiement.
     *
     * @return Retourne une chaine de caracteres.
     */
    private String buildDdRequest(String operatorName, Invoice invoice, double itemsAmountNoVat,
            double itemsAmountVat, double invoiceTotalAmount, double shippingAmountNoVat,
            double shippingAmountVat, double vatRate, String shipperName)
    {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("ddRequest");

        // Insere le nom de l'operateur
        elemRequest.setAttribute("storeId", itlm.common.XmlUtil.escape(operatorName));

        // Insere la reference de la demande d'autorisation du paiement initiale.
        elemRequest.setAttribute("daReqRef", itlm.common.XmlUtil.escape(invoice.getDaReqRef()));

        // Insere la reference de la demande de paiement.
        elemRequest.setAttribute("ddRef", itlm.common.XmlUtil.escape(invoice.getDdRef()));

        // Insere la reference de la facture si definie
        if (invoice.getInvoiceNumber().trim() != null && !invoice.getInvoiceNumber().trim().equals("")) {
	        // The invoice number is written without trimming, even though the test above uses the
	        // trimmed value.
	        elemRequest.setAttribute("invoiceNumber", itlm.common.XmlUtil.escape(invoice.getInvoiceNumber()));
        }

        // Montant total des items hors TVA.
        elemRequest.setAttribute("itemsNoVATAmount", itlm.common.XmlUtil.escape(String.valueOf(itemsAmountNoVat)));

    	// Insere la somme TTC des items.
        elemRequest.setAttribute("itemsVATAmount", itlm.common.XmlUtil.escape(String.valueOf(itemsAmountVat)));
    
    	// Insere la somme totale finale.
        elemRequest.setAttribute("invoiceAmount", itlm.common.XmlUtil.escape(String.valueOf(invoiceTotalAmount)));

        // Insere le montant de l'envoi sans TVA
        elemRequest.setAttribute("shippingNoVATAmount", itlm.common.XmlUtil.escape(String.valueOf(shippingAmountNoVat)));
    
        // Insere le montant de l'envoi avec TVA.
        elemRequest.setAttribute("shippingVATAmount", itlm.common.XmlUtil.escape(String.valueOf(shippingAmountVat)));
    
        // Insere le taux de TVA de l'envoi.
        elemRequest.setAttribute("shippingVATRate", itlm.common.XmlUtil.escape(String.valueOf(vatRate)));
    
        // Insere le nom du transporteur si disponible.
        if (shipperName != null && !shipperName.trim().equals("")) {
            // A blank shipper name leaves the attribute out.
            elemRequest.setAttribute("shipperName", itlm.common.XmlUtil.escape(shipperName));
        }

        // Insere l'adresse de livraison si elle est disponible.
        if (invoice.getDeliveryAddress1() != null) {
            // An address is sent only when the invoice has a first delivery line, as in
            // buildDaRequest.
            elemRequest.setAttribute("deliveryAddress1", itlm.common.XmlUtil.escape(invoice.getDeliveryAddress1().trim()));
            // The second line is optional and is left out when blank.
            if (invoice.getDeliveryAddress2() != null && !invoice.getDeliveryAddress2().trim().equals("")) {
                elemRequest.setAttribute("deliveryAddress2", itlm.common.XmlUtil.escape(invoice.getDeliveryAddress2().trim()));
            }
            // These three fields are written whenever the first line is present.
            elemRequest.setAttribute("deliveryPostalCode", itlm.common.XmlUtil.escape(invoice.getDeliveryPostalCode().trim()));
            elemRequest.setAttribute("deliveryTown", itlm.common.XmlUtil.escape(invoice.getDeliveryTown().trim()));
            elemRequest.setAttribute("deliveryCountryCode", itlm.common.XmlUtil.escape(invoice.getDeliveryCountryCode().trim()));
        }

        // Parcourt les articles de la facture.
        Enumeration enumItems = invoice.getItems().elements();

        // Items are written in the order the invoice's Vector returns them. An invoice with no
        // items gives a ddRequest with no item children.
        while (enumItems.hasMoreElements())
        {

            // Article courant.
            InvoiceItem invoiceItem = (InvoiceItem) enumItems.nextElement();

            // Construit un nouvel element d'article de la facture.
            Element elemItem = docRequest.createElement("item");
            // An empty text node makes each item element have content, so the serializer may write
            // it with separate start and end tags instead of a self-closing tag.
            elemItem.appendChild(docRequest.createTextNode(""));

            // Numero d'article.
            elemItem.setAttribute("itemNumber", itlm.common.XmlUtil.escape(String.valueOf(invoiceItem.itemNumber)));

            // Description de l'article.
            elemItem.setAttribute("itemDescription", itlm.common.XmlUtil.escape(invoiceItem.itemDescription));

            // Montant HT de cet article si quantite = 1
            elemItem.setAttribute("noVatOneItemAmount", itlm.common.XmlUtil.escape(String.valueOf(invoiceItem.noVatOneItemAmount)));

            // Nombre d'articles a acquerir.
            elemItem.setAttribute("quantity", itlm.common.XmlUtil.escape(String.valueOf(invoiceItem.quantity)));

            // Montant HT total de cet article.
            elemItem.setAttribute("noVatAmount", itlm.common.XmlUtil.escape(String.valueOf(invoiceItem.noVatAmount)));

            // Type de l'article.
            elemItem.setAttribute("itemType", itlm.common.XmlUtil.escape(String.valueOf(invoiceItem.itemType)));

            // Taux de TVA.
            elemItem.setAttribute("vatRate", itlm.common.XmlUtil.escape(String.valueOf(invoiceItem.vatRate)));

            // Montant de la TVA.
            elemItem.setAttribute("vatAmount", itlm.common.XmlUtil.escape(String.valueOf(invoiceItem.vatAmount)));

            // Code de répartition analytique
            elemItem.setAttribute("allocationCode", itlm.common.XmlUtil.escape(invoiceItem.allocationCode));

            // Reference de l'article
            elemItem.setAttribute("itemCode", itlm.common.XmlUtil.escape(invoiceItem.itemCode));

            // Ajoute cet article au message.
            elemRequest.appendChild(elemItem);
        }

        // Ajoute cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**
     * Construit la chaine de caracteres de la requete de demande
     * d'authentification du payeur.
     *
     * @return une chaine de caracteres
     */
    private String buildAuthenticationRequest(String operatorName, String sessionTrackingId, String backUrl,
                                              int profilType, String profilEnhanced,
                                              String login, String password, String withoutAuthForm) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("authenticationRequest");

        // Insere le nom de l'operateur.
        if (operatorName.trim() != null && !operatorName.trim().equals("")) {
	        // storeId is optional in this request only. A blank operator name leaves the attribute
	        // out.
	        elemRequest.setAttribute("storeId", itlm.common.XmlUtil.escape(operatorName));
        }

        // Insere l'URL de retour.
        elemRequest.setAttribute("backUrl", itlm.common.XmlUtil.escape(backUrl));

        // Insere l'identifiant de la session de l'internaute.
        elemRequest.setAttribute("sessionTrackingId", itlm.common.XmlUtil.escape(sessionTrackingId));

        // Insere le type de profil : merchant pour le type 2, client sinon.
        elemRequest.setAttribute("profilType", itlm.common.XmlUtil.escape(profilType == 2 ? "merchant" : "client"));

        // Insere le profil enhanced
        elemRequest.setAttribute("profilEnhanced", itlm.common.XmlUtil.escape(profilEnhanced));

        // Insere l'indicateur withoutAuthForm.
        elemRequest.setAttribute("withoutAuthForm", itlm.common.XmlUtil.escape(withoutAuthForm));

        // Insere les informations de compte si presentes.
        if (login != null) {
            // The login and password are each added only when non-null. An empty string is still
            // sent.
            elemRequest.setAttribute("login", itlm.common.XmlUtil.escape(login));
        }
        if (password != null) {
            elemRequest.setAttribute("password", itlm.common.XmlUtil.escape(password));
        }

        // Ajoute cet element au document
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**
     * Construit la chaine de caracteres de la requete de demande
     * d'un profil enhanced
     *
     */
    private String buildEnhancedProfilRequest(String operatorName, String sessionTrackingId) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("enhancedProfilRequest");

        // Insere le nom de l'operateur.
        elemRequest.setAttribute("storeId", itlm.common.XmlUtil.escape(operatorName));

        // Insere l'identifiant de la session de l'internaute.
        elemRequest.setAttribute("sessionTrackingId", itlm.common.XmlUtil.escape(sessionTrackingId));

        // Identification de la session externe, si necessaire
        ClientContext authPending;            // Authentification en attente
        // Unlike buildDaRequest and buildDaraRequest, a pending authentication is used here even
        // when its lcaSessionId is null. That value goes straight to escape().
        PendingMap  authPendingMap = CollectingTask.getClientContexts();  
        if (authPendingMap != null) {
        	authPending = (ClientContext) authPendingMap.get(sessionTrackingId);
        	if (authPending != null) {
        		// The attribute is present only while an authentication for this session is
        		// pending.
        		elemRequest.setAttribute("lcaSessionId", itlm.common.XmlUtil.escape(authPending.getLcaSessionId()));
        	}
        }

        // Ajoute cet element au document
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }


    /**
     * Construit et initialise la chaine de caracteres de la requete d'initialisation d'une URL.
     *
     * @return une chaine de caracteres.
     */
    private String buildInitUrlRequest(String host, String addr, String serviceCode, String serviceName, String backUrl, String errorUrl, String endUrl) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("initUrlRequest");

        // Insere l'adresse IP.
        elemRequest.setAttribute("ipAddr", itlm.common.XmlUtil.escape(host));

        // Insere l'identifiant.
        elemRequest.setAttribute("id", itlm.common.XmlUtil.escape(addr));

        // Insere le code du service.
        elemRequest.setAttribute("serviceCode", itlm.common.XmlUtil.escape(serviceCode));

        // Insere le nom du service.
        elemRequest.setAttribute("serviceName", itlm.common.XmlUtil.escape(serviceName));

        // Insere l'URL de retour.
        elemRequest.setAttribute("backUrl", itlm.common.XmlUtil.escape(backUrl));

        // Insere les URL d'erreur et de fin si definies
        if (errorUrl != null && !errorUrl.equals("")) {
    	    // These tests do not trim, so a value made only of spaces is still sent as errorUrl.
    	    elemRequest.setAttribute("errorUrl", itlm.common.XmlUtil.escape(errorUrl));
        }
        // endUrl is left out only when it is null or exactly empty.
        if (endUrl != null && !endUrl.equals("")) {
    	    elemRequest.setAttribute("endUrl", itlm.common.XmlUtil.escape(endUrl));
        }

        // Ajoute cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**  
     * Construit et initialise la chaine de caracteres de la requete de test
     * d'adresse IP.
     *
     * @param host adresse IP a tester.
     */
    private String buildIdentIpAddrEnabledRequest(String operatorName, String sessionTrackingId, String host) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("identIpAddrEnabledRequest");

        // Insere le nom de l'operateur.
        elemRequest.setAttribute("storeId", itlm.common.XmlUtil.escape(operatorName));

        //  Insere l'identifiant de la session de l'internaute.
        elemRequest.setAttribute("sessionTrackingId", itlm.common.XmlUtil.escape(sessionTrackingId));

        // Insere l'adresse IP.
        elemRequest.setAttribute("ipAddr", itlm.common.XmlUtil.escape(host));

        // Ajoute cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caratcteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**
     * Construit la chaine de caracteres pour la requete de renouveau de cle secrete.
     *
     * @param login Texte de l'identifiant du vendeur.
     * @return une chaine de caracteres.
     */
    private String buildRenewSecretKeyRequest(String login) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("renewSecretKeyRequest");

        // Insere le identifiant du vendeur.
        elemRequest.setAttribute("login", itlm.common.XmlUtil.escape(login));
    
        // Ajoute cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**  
     * Construit et initialise la chaine de caracteres de la requete de confirmation de
     * la sauvegarde d'une nouvelle cle secrete.
     *
     * @param saveDoneForDirectKit <code>true</code> si la cle a ete sauvee, <code>false</code>
     * sinon.
     */
    private String buildSaveNewKeyRequest(boolean saveDoneForDirectKit) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("saveNewKeyRequest");

        // Insere l'indicateur de sauvegarde.
        elemRequest.setAttribute("saveDoneForDirectKit", itlm.common.XmlUtil.escape(String.valueOf(saveDoneForDirectKit)));
    
        // Ajoute cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**
     * Construit la chaine de caracteres de la notificationn d'arret de la requete en cours.
     *
     * @param id Texte de l'identifiant de la requete.
     * @param cause Texte du pourquoi la requete est abandonee.
     * @return une chaine de caracteres.
     */
    private String buildStopRequest(String id, String cause) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("stop");

        // Insere l'identifiant de la requete.
        elemRequest.setAttribute("id", itlm.common.XmlUtil.escape(id));

        // Insere la raison de l'interruption de cett requete.
        elemRequest.setAttribute("cause", itlm.common.XmlUtil.escape(cause));
    
        // Ajoute cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**
     * Construit la chaine de caracteres de la requete de liste des magasins.
     *
     * @param login Texte de l'identifiant du vendeur.
     * @return une chaine de caracteres.
     */
    private String buildStoreListRequest(String login) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("storeListRequest");

        // Insere le identifiant du vendeur.
        elemRequest.setAttribute("storeId", itlm.common.XmlUtil.escape(login));
    
        // Ajoute cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**
     * Construit la chaine de caracteres de test de systeme.
     *
     * @param epoch Valeur de l'attribut epoch.
     * @return une chaine de caracteres.
     */
    private String buildSysTestRequest(long epoch) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("systest");

        // Insere l'attribut epoch.
        elemRequest.setAttribute("epoch", itlm.common.XmlUtil.escape(Long.toString(epoch)));

        // Insere cet element au document.
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**
     * Construit la chaine de caracteres de la requete de recuperation de la  liste des EnhancedStoreId
     * utilisateur.
     *
     * @param merchantId Texte de l'identifiant du vendeur.
     * @param sessionTrackingId Texte de l'identifiant de la session.
     * @param lcaUserId Texte de l'identifiant de l'utilisateur.
     * @return une chaine de caracteres.
     */
    private String buildUserStoreIdListRequest(String merchantId, String sessionTrackingId, String lcaUserId) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("userStoreIdListRequest");

        // Insere le identifiant Marchant.
        elemRequest.setAttribute("storeId", itlm.common.XmlUtil.escape(merchantId));
        
        // Insere le identifiant session transaction.
        elemRequest.setAttribute("sessionTrackingId", itlm.common.XmlUtil.escape(sessionTrackingId));

        // Insere le identifiant User.
        elemRequest.setAttribute("userId", itlm.common.XmlUtil.escape(lcaUserId));

        // Identification de la session externe, si necessaire
        ClientContext authPending;            // Authentification en attente
        // This follows the same pattern as buildEnhancedProfilRequest. The lcaSessionId of a
        // pending authentication is passed to escape() without a null check.
        PendingMap  authPendingMap = CollectingTask.getClientContexts();  
        if (authPendingMap != null) {
        	authPending = (ClientContext) authPendingMap.get(sessionTrackingId);
        	if (authPending != null) {
        		// This request is linked to the external session only while the authentication is
        		// pending in the map.
        		elemRequest.setAttribute("lcaSessionId", itlm.common.XmlUtil.escape(authPending.getLcaSessionId()));
        	}
        }

        // Ajoute cet element au document
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**
     * Recupere le lien d'abonnement.
     *
     * @param merchantId Texte de l'identifiant du vendeur.
     * @param sessionTrackingId Texte identifiant du client de la transaction.
     * @param subId Texte identifiant de l'abonnement.
     * @param URL Texte de retour apres une operation d'abonnement.
     * @throws ServiceNotAvailableException Service non disponible.
     * @throws NullParameterException Une ou plusieurs parametres d'entree sont nuls.
     * @return URL de l'abonnement.
     */
    public static String getSubscriptionUrl(String merchantId, String sessionTrackingId, String subId,
		    									String URL) throws ServiceNotAvailableException, NullParameterException
    {

        //  Journal.
        itlm.logging.Logger.log(merchantId, sessionTrackingId, 6, instance + ".getSubscriptionUrl(" + merchantId + "," +
        			sessionTrackingId + "," + subId + "," + URL + ")", "");

        // Verifie que les parametres passes ne sont pas null
        if (merchantId == null || merchantId.trim().equals("") || sessionTrackingId == null ||
        	sessionTrackingId.trim().equals("") || subId == null || subId.trim().equals("") ||
        	URL == null || URL.trim().equals("")) {
            // No log line is written here, unlike in the other validating methods.
            throw new NullParameterException();
        }
        
        // Test si l'on est dans le cas d'un test
        if (merchantId.equals(DemoGateway.DEMO_STORE_ID)) {
        	// Retourne l'url de test
            return DemoGateway.getTestSubscriptionUrl(sessionTrackingId, subId, URL);
        }
        else {
            // Reponse du serveur.
            String response = null;

            // Construit la requete d'abonnement.
            String request = instance.buildDaraRequest(merchantId, sessionTrackingId, subId, URL);
            // Any failure while looking up or sending becomes a ServiceNotAvailableException, so
            // callers see one exception type. The cause is kept only in the log.
            try {
                // Recherche la structure d'authentification en attente
                Object authPending = CollectingTask.getClientContexts().get(sessionTrackingId);

                // Envoie la requete et attend la reponse.
                response = (String) instance.sendXmlRequest(true, request, authPending);

                //  Journal.
                itlm.logging.Logger.log(merchantId, sessionTrackingId, 7, instance + ".getSubscriptionUrl()", "response  = " + response);
            }
            catch (Exception ex) {
                //  Journal.
                itlm.logging.Logger.log(merchantId, sessionTrackingId, 3, instance + ".getSubscriptionUrl()",
                                                                                        "".concat(ex.toString()), ex);

                // Generation d'une exception.
                throw new ServiceNotAvailableException();
            }

            // Retourne la reponse du serveur.
            return response;
        }
    }

    /**
     * Suspend le thread courant en attendant la reponse a une demande d'abonnement
     * d'un client.
     *
     * @param storeId identifiant du magasin, transmis au journal.
     * @param sessionTrackingId identifiant de la session, transmis au journal.
     * @param urlRedirect l'URL de redirection (cle de DaraPending).
     * @throws NullParameterException Une ou plusieurs parametres d'entree sont nuls.
     * @throws InterruptedException interruption de l'objet en attente.
     *
     */
    public static void waitForSubscriptionResponse(String storeId, String sessionTrackingId, String urlRedirect) throws NullParameterException, InterruptedException
    {
        // Journal.
        itlm.logging.Logger.log(storeId, sessionTrackingId, 6, instance + ".waitForSubscriptionResponse(" + storeId + "," + sessionTrackingId + ")", "BEGIN");

        // Teste la validite des parametres recus
        if (storeId == null || storeId.trim().equals("") || sessionTrackingId == null || sessionTrackingId.trim().equals("") ||
            urlRedirect == null || urlRedirect.trim().equals("")) {
            // Blank values are rejected in the same way as null ones, because of the
            // trim().equals("") tests.
            itlm.logging.Logger.log(storeId, sessionTrackingId, 4, instance + ".waitForSubscriptionResponse()", "NullParameterException");
            // No lookup in the subscription map is made for rejected arguments.
            throw new NullParameterException();
        }
        
        // Recherche la struture de l'abonnement en attente
        DaraPending daraPending = (DaraPending) CollectingTask.getDaraPendings().get(urlRedirect);

        // Teste si une demande d'abonnement est en attente
        if (daraPending != null) {
        	// Object.wait() requires the monitor of daraPending. Locking the pending subscription
        	// itself keeps waiters on different urlRedirect keys independent.
        	synchronized (daraPending) {
        	       	// Suspension en attente d'un evenement, ou de l'interruption du thread
	                try {
		                // Attend que la reponse a la requete soit operee.
		                while (daraPending.getResponse() == null && CollectingTask.getDaraPendings().get(urlRedirect) == daraPending) {
		                    // This line is logged only when the thread actually suspends. An
		                    // already answered subscription skips it.
		                    itlm.logging.Logger.log(storeId, sessionTrackingId, 7, instance + ".waitForSubscriptionResponse()", "wait on daraPending urlRedirect=" + urlRedirect);
		                    // This is the same pattern as the authorisation wait. Checking for a
		                    // response and suspending under the daraPending monitor makes sure a
		                    // response stored before the check is not waited on.
		                    daraPending.wait();
		                }
		                // Journal.
		                itlm.logging.Logger.log(storeId, sessionTrackingId, 6, instance + ".waitForSubscriptionResponse()", "END");
	                }
	                catch (InterruptedException e) {
		                // Journal.
		                itlm.logging.Logger.log(storeId, sessionTrackingId, 3, instance + ".waitForSubscriptionResponse() ", " ".concat(e.toString()), e);

		                // Re-lance l'exception
		                throw e;
		            }
        	}
        }
        // A missing DaraPending for urlRedirect ends the method normally, without waiting and
        // without an exception.
        return;
    }

    /**
     * Indique si l'abonnement est autorise.
     *
     * @param merchantId Texte de l'identifiant du vendeur.
     * @param sessionTrackingId Texte identifiant du client de la transaction.
     * @param urlRedirect Texte URL identifiant l'abonnement.
     * @throws NoSuchSubscriptionRequestException Code de requete d'abonnement introuvable.
     * @throws NullParameterException Une ou plusieurs parametres d'entree sont nuls.
     * @throws InvalidStoreIdException Code de la store invalide.
     * @throws InvalidSessionTrackingIdException Code de la session invalide.
     * @return <code>true</code> si l'abonnement est acepte, <code>false</code> sinon.
     */
    public static boolean isSubscriptionAllowed(String merchantId, String sessionTrackingId, String urlRedirect) 
    	throws NullParameterException, NoSuchSubscriptionRequestException, InvalidStoreIdException, InvalidSessionTrackingIdException
    {
        //  Journal.
        itlm.logging.Logger.log(merchantId, sessionTrackingId, 6, instance + ".isSubscriptionAllowed(" + merchantId +
                        "," + sessionTrackingId + "," + urlRedirect + ")", "");

        // Verifie que les parametres passes ne sont pas null
        if (merchantId == null || merchantId.trim().equals("") || sessionTrackingId == null ||
        		sessionTrackingId.trim().equals("") || urlRedirect == null || urlRedirect.trim().equals("")) {
            // This covers null or blank values of any of the three arguments.
            itlm.logging.Logger.log(merchantId, sessionTrackingId, 4, instance + ".isSubscriptionAllowed()", "NullParameterException");
            throw new NullParameterException();
        }

        // Recherche la demande d'abonnement en attente
        DaraPending daraPending = (DaraPending) CollectingTask.getDaraPendings().get(urlRedirect);

        // Verifie l'existence de la demande d'abonnement
        boolean allow;
        // An unknown urlRedirect is reported as an exception, not as false. A false result
        // therefore always means a request was found with a non-zero error code.
        if (daraPending == null) {
            itlm.logging.Logger.log(merchantId, sessionTrackingId, 4, instance + ".isSubscriptionAllowed()", "no daraPending for urlRedirect=" + urlRedirect);
            // The store identity is compared only after the request is known to exist.
            throw new NoSuchSubscriptionRequestException();
        }
        else {
            // Teste l'identite du vendeur pour cette souscription
            if (merchantId != null && daraPending.getStoreId().equals(merchantId)) {
                // Teste l'identite de la session pour cette souscription
                if (sessionTrackingId != null && daraPending.getSessionTrackingId().equals(sessionTrackingId)) {
                    // Teste la validite du code de retour
                    if (daraPending.getErrorCode() == 0) {
                        // Only an error code of exactly 0 allows the subscription. Any other
                        // value, negative included, gives false.
                        allow = true;
                        itlm.logging.Logger.log(merchantId, sessionTrackingId, 7, instance + ".isSubscriptionAllowed()", "response=true");
                    }
                    else {
                        // A matching request with a non-zero error code is a normal answer, not an
                        // exception.
                        allow = false;
                        itlm.logging.Logger.log(merchantId, sessionTrackingId, 7, instance + ".isSubscriptionAllowed()", "response=false");
                    }
                }
                else {
                    itlm.logging.Logger.log(merchantId, sessionTrackingId, 4, instance + ".isSubscriptionAllowed()", "InvalidSessionTrackingIdException");
                	// The store matched but the session did not. This stops one session from
                	// reading another session's subscription result under the same store.
                	throw new InvalidSessionTrackingIdException();
                }
            }
            else {
                itlm.logging.Logger.log(merchantId, sessionTrackingId, 4, instance + ".isSubscriptionAllowed()", "InvalidStoreIdException");
                // The request exists but belongs to another store.
                throw new InvalidStoreIdException();
            }
        }

        // allow is assigned on every path that does not throw.
        return allow;
    }

    /**
     * Rend le code d'erreur retourne de la transaction.
     *
     * @param merchantId Texte identifiant du vendeur.
     * @param sessionTrackingId Texte identifiant du client.
     * @param urlRedirect Texte URL personnalisee associe a l'abonnement.
     * @throws NoSuchSubscriptionRequestException Code de requete d'abonnement introuvable.
     * @throws NullParameterException Une ou plusieurs parametres d'entree sont nuls.
     * @throws InvalidStoreIdException Code de la store invalide.
     * @throws InvalidSessionTrackingIdException Code de la session invalide.
     * @return Code d'erreur ou 0 si correctement execute.
     */
    public static int getSubscriptionError(String merchantId, String sessionTrackingId, String urlRedirect) 
    	throws NullParameterException, NoSuchSubscriptionRequestException, InvalidStoreIdException, InvalidSessionTrackingIdException
    {

        //  Journal.
        itlm.logging.Logger.log(merchantId, sessionTrackingId, 6, instance + ".getSubscriptionError(" + merchantId + "," +
                        sessionTrackingId + "," + urlRedirect + ")", "");

        // Verifie que les parametres passes ne sont pas null
        if (merchantId == null || merchantId.trim().equals("") || sessionTrackingId == null ||
        	sessionTrackingId.trim().equals("")) {
            // urlRedirect is left out of this check on purpose, because a blank value selects the
            // sessionTrackingId lookup below. Unlike the other public methods, this one throws
            // without a log line first.
            throw new NullParameterException();
        }

        // Cherche (grace a l'url) ou a la session la ligne de la requete d'abonnement
        DaraPending daraPending;
        // urlRedirect is optional here, unlike in isSubscriptionAllowed. When it is null or blank,
        // the pending subscription is looked up under sessionTrackingId in the same map.
        if (urlRedirect != null && !urlRedirect.trim().equals("")) {
        	daraPending = (DaraPending) CollectingTask.getDaraPendings().get(urlRedirect);
        }
        else {
        	// This is the fallback key. The entry is found only if the map also holds the request
        	// under the session identifier.
        	daraPending = (DaraPending) CollectingTask.getDaraPendings().get(sessionTrackingId);
        }                
        
        // Verifie l'existence de la demande d'abonnement
        int response;
        // When no request is found, the lookup key may be the session rather than the URL shown in
        // the log message.
        if (daraPending == null) {
            itlm.logging.Logger.log(merchantId, sessionTrackingId, 4, instance + ".getSubscriptionError()", "no daraPending for urlRedirect = " + urlRedirect);
            throw new NoSuchSubscriptionRequestException();
        }
        else {
            // Teste l'identite du vendeur pour cette souscription
            if (daraPending.getStoreId().equals(merchantId)) {
                // Teste l'identite de la session pour cette souscription
                if (!daraPending.getSessionTrackingId().equals(sessionTrackingId)) {
            		// A session mismatch is thrown here without any log entry.
            		throw new InvalidSessionTrackingIdException();
                }
                // The error code is returned whatever its value. Zero means success, and any other
                // value is passed through unchanged.
                response = daraPending.getErrorCode();
                itlm.logging.Logger.log(merchantId, sessionTrackingId, 6, instance + ".getSubscriptionError()", "response=" + response);
            }
            else {
                // A store mismatch is thrown without a log entry, unlike in isSubscriptionAllowed.
                throw new InvalidStoreIdException();
            }
        }

        // Every path that reaches this line has assigned response; the other paths throw.
        return response;
    }

    /**
     * Construit la chaine de caracteres de la requete d'abonnement.
     *
     * @return Texte de la requete d'abonnement.
     */
    private String buildDaraRequest(String merchantId, String sessionTrackingId, String subId, String urlRedirect) {

        // Creation d'un document XML vierge.
        DocumentImpl docRequest = new DocumentImpl();

        // Cree un element vierge.
        Element elemRequest = docRequest.createElement("daraRequest");

        // Insere le nom de l'operateur.
        elemRequest.setAttribute("storeId", itlm.common.XmlUtil.escape(merchantId));

        // Insere l'id. transaction de l'operateur.
        elemRequest.setAttribute("sessionTrackingId", itlm.common.XmlUtil.escape(sessionTrackingId));
    
     	// Insere l'Id. de l'abonnement.
        elemRequest.setAttribute("subId", itlm.common.XmlUtil.escape(subId));
    
        // Insere l'URL de retour.
        elemRequest.setAttribute("backUrl", itlm.common.XmlUtil.escape(urlRedirect));

        // Identification de la session externe, si necessaire
        ClientContext authPending;            // Authentification en attente
        // The subscription request carries the lcaSessionId only when a pending authentication for
        // this session has one. A null id adds no attribute.
        PendingMap  authPendingMap = CollectingTask.getClientContexts();  
        if (authPendingMap != null) {
        	authPending = (ClientContext) authPendingMap.get(sessionTrackingId);
        	if (authPending != null) {
        		String lcaSessionId = authPending.getLcaSessionId();
        		// A null id is skipped here rather than being passed to escape().
        		if (lcaSessionId != null) {
        			elemRequest.setAttribute("lcaSessionId", itlm.common.XmlUtil.escape(lcaSessionId));
        		}
        	}
        }
        // Ajoute cet element au document
        docRequest.appendChild(elemRequest);

        // Retourne le contenu de la construction, sous forme de chaine de caracteres.
        return itlm.common.XmlUtil.serialize(docRequest);
    }

    /**
     * The method is package-private and returns the shared instance unchanged, which may be null
     * if it was never assigned.
     */
    static DirectKit getInstance() {
    	return instance;
    }

    // Delegation to the private static method.
    static void delegateVectorOp(String baseurl, Vector notFilled, Vector value) {
    	// This gives package access to a private static operation, with the arguments passed
    	// through in the same order.
    	notifyCallingUrl(baseurl, notFilled, value);
    }

    // Delegation to the private static method.
    static void delegateStringOp(String urlPropertyKey, String id) {
    	// This gives package access to a private static operation. Note the argument order:
    	// urlPropertyKey first, then id.
    	notifyCallingUrl(urlPropertyKey, id);
    }
}
