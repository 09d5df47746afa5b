package itlm.directkit;

import itlm.common.ErrorDescriptions;
import itlm.logging.Logger;

/**
 * Static facade for authentication URLs, authorisation URLs and profile queries; every public
 * method logs its call at level 6, and rejected input is logged at level 4 before the exception is
 * thrown.
 */
public class DirectKit {

    /**
     * Shared instance on which all static entry points call their helper methods; it is also
     * printed as the prefix of every log line.
     */
    private static transient DirectKit instance;

    public static String getAuthenticationUrlEnhancedProfilWLP(String storeId, String sessionId, String returnUrl, String wlIdpUrl, String wlIdpKey)
        throws ServiceNotAvailableException, NullParameterException {
        Logger.log(storeId, sessionId, 6, new StringBuffer().append(instance).append(".getAuthenticationUrlEnhancedProfilWLP(").append(storeId).append(",").append(sessionId).append(",").append(returnUrl).append(",").append(wlIdpUrl).append(")").toString(), "");
        // The key is required but is left out of the log line above, which records only the URL.
        if (wlIdpUrl == null || wlIdpUrl.trim().equals("") || wlIdpKey == null || wlIdpKey.trim().equals("")) throw new NullParameterException();
        return getAuthenticationUrl(1, storeId, sessionId, returnUrl, true, wlIdpUrl, wlIdpKey, false);
    }

    public static String getAuthenticationUrlForMerchant(String storeId, String sessionId) throws ServiceNotAvailableException, NullParameterException {
        return getAuthenticationUrl(2, "", storeId, sessionId, false, null, null, false);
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
        AuthorisationRequest req;
        // Without a reference, the pending authorisation is looked up by sessionId; with one, by
        // the reference, so the same map is searched with either key.
        if (daReference == null || daReference.trim().equals("")) {
            req = (AuthorisationRequest) ClientContextRegistry.getPendingAuthorisations().get(sessionId);
        } else {
            req = (AuthorisationRequest) ClientContextRegistry.getPendingAuthorisations().get(daReference);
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
        AuthorisationRequest daPending = (AuthorisationRequest) ClientContextRegistry.getPendingAuthorisations().get(daReference);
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
        double amount2 = roundToCents(amount);
        if (amount2 <= 0) {
            Logger.log(storeId, clientId, 4, new StringBuffer().append(instance).append(".getAuthorisationURL(").append(storeId).append(",").append(clientId).append(", ").append(amount2).append(",").append(currencyIsoCode).append(",").append(specialBillingType).append(",").append(returnUrl).append(",").append(orderNumber).append(",").append(address1).append(",").append(address2).append(",").append(postalCode).append(",").append(city).append(",").append(countryCode).append(")").toString(), "InvalidParameterException");
            throw new InvalidParameterException("Amount < 0");
        }
        if (amount2 > Configuration.maxAmount) {
            Logger.log(storeId, clientId, 4, new StringBuffer().append(instance).append(".getAuthorisationURL(").append(storeId).append(",").append(clientId).append(", ").append(amount2).append(",").append(currencyIsoCode).append(",").append(specialBillingType).append(",").append(returnUrl).append(",").append(orderNumber).append(",").append(address1).append(",").append(address2).append(",").append(postalCode).append(",").append(city).append(",").append(countryCode).append(")").toString(), "InvalidParameterException");
            throw new InvalidParameterException("Amount exceed max value");
        }
        // Only the private overload reaches this check, and every caller passes "" rather than
        // null when there is no order number, so orderNumber must never be null here; the
        // 38-character limit applies after the blank check done by the order-number entry points.
        if (orderNumber.length() > 38) {
            Logger.log(storeId, clientId, 4, new StringBuffer().append(instance).append(".getAuthorisationURL(").append(storeId).append(",").append(clientId).append(", ").append(amount2).append(",").append(currencyIsoCode).append(",").append(specialBillingType).append(",").append(returnUrl).append(",").append(orderNumber).append(",").append(address1).append(",").append(address2).append(",").append(postalCode).append(",").append(city).append(",").append(countryCode).append(")").toString(), "InvalidParameterException");
            throw new InvalidParameterException("orderNumber exceed max size");
        }
        // The demo store returns before the cart-type mapping, so for it any non-blank
        // specialBillingType is accepted and no remote request is sent.
        if (storeId.equals(DemoGateway.DEMO_STORE_ID)) {
            return DemoGateway.getDemoAuthorisationUrl(clientId, amount2, currencyIsoCode, specialBillingType, returnUrl, orderNumber);
        }
        int special = 0;
        // The comparisons are exact and case-sensitive; if two configured names were equal, the
        // later assignment would win.
        if (specialBillingType.equals(Configuration.DIGITAL_CART_NAME)) special = Configuration.DIGITAL_CART_CODE;
        if (specialBillingType.equals(Configuration.PHYSICAL_CART_NAME)) special = Configuration.PHYSICAL_CART_CODE;
        if (specialBillingType.equals(Configuration.MIXED_CART_NAME)) special = Configuration.MIXED_CART_CODE;
        if (specialBillingType.equals(Configuration.UNDEFINED_CART_NAME)) special = Configuration.UNDEFINED_CART_CODE;
        // A special value of 0 means specialBillingType matched none of the configured cart names,
        // so it is rejected before any request is built; if any configured cart code were itself
        // 0, that cart type would also be rejected here.
        if (special == 0) {
            Logger.log(storeId, clientId, 4, new StringBuffer().append(instance).append(".getAuthorisationUrl()").toString(), new StringBuffer().append("Unknown typeOfGoods=").append(specialBillingType).toString());
            throw new NullParameterException();
        }
        // The built request carries the rounded amount and the numeric cart code, not the caller's
        // raw values.
        String request = instance.buildDaRequest(storeId, clientId, amount2, currencyIsoCode, special, returnUrl, orderNumber, address1, address2, postalCode, city, countryCode, null, false);
        String ret = null;
        try {
            // Every failure while sending, whatever its type, reaches the caller only as
            // ServiceNotAvailableException, after the cause is logged at level 3.
            ret = (String) instance.sendXmlRequest(true, request, ClientContextRegistry.getClientContexts().get(clientId));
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
        ClientContext context = (ClientContext) ClientContextRegistry.getClientContexts().get(sessionId);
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
        String errorMessage = (String) ErrorCodes.CODES.get(new StringBuffer().append("").append(errNum).toString());
        if (errorMessage == null) errorMessage = (String) ErrorDescriptions.DESCRIPTIONS.get(new StringBuffer().append("").append(errNum).toString());
        Logger.log(storeId, sessionId, 6, new StringBuffer().append(instance).append(".getErrorDescription()").toString(), new StringBuffer().append("response=").append(errorMessage).toString());
        return errorMessage;
    }

    public static String getFirstName(String storeId, String sessionId) throws InvalidStoreIdException, InvalidSessionTrackingIdException, NoSuchProfilException {
        return instance.queryProfil("getFirstName", 10015, storeId, sessionId);
    }
}
