package itlm.directkit;
import itlm.log.Logger;
import itlm.types.AuthorisationTypes;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Vector;

/**
 * Entry point of the DirectKit API. Its public methods are static and work on a shared instance.
 */
public class DirectKit {
  
  private static transient DirectKit instance;
  
  private static int defaultMode = 1;
  private static int maxLength = 16;
  private static int minorVersion = 3;
  

  /**
   * Return the init URL for a client context, with the request parameters appended to it.
   * 
   * @param merchantId
   *          stored in the client context
   * @param id
   *          client context identifier, sent as the ID parameter
   * @param transactionAmount
   *          sent as the serviceCode parameter
   * @param transactionDate
   *          sent as the serviceName parameter
   * @param defaultUrl
   *          sent as the url parameter
   * @param errorUrl
   *          optional, sent as the errorUrl parameter
   * @param endUrl
   *          optional, sent as the endUrl parameter
   * @return the init URL, or null if the server returned none
   * @throws NullParameterException
   *           if merchantId, id, transactionAmount, transactionDate or defaultUrl is null or empty
   * @throws NoSuchContextException
   *           if there is no context for the id
   * @throws ServiceNotAvailableException
   *           if an error occurred during processing
   * @throws RequestAlreadyCalledException
   *           if the init URL was already requested for this context
   */
  public static String getInitUrl(String merchantId, String id, String transactionAmount, String transactionDate,
      String defaultUrl, String errorUrl, String endUrl) throws NullParameterException, ServiceNotAvailableException,
      NoSuchContextException, RequestAlreadyCalledException {

    // Logs the call with all parameters before validation, so null values appear as "null" in the
    // log.
    Logger.log(transactionAmount, id, 7,
        instance + ".getInitUrl(" + merchantId + "," + id + "," + transactionAmount + "," + transactionDate + ","
            + defaultUrl + "," + errorUrl + "," + endUrl + ")", "");

    // All five required parameters are checked after trimming, so a value of only spaces counts as
    // missing; errorUrl and endUrl may be null.
    if ((id == null) || ((id.trim()).equals("")) || (merchantId == null) || ((merchantId.trim()).equals(""))
        || (transactionAmount == null) || ((transactionAmount.trim()).equals("")) || (transactionDate == null)
        || ((transactionDate.trim()).equals("")) || (defaultUrl == null) || ((defaultUrl.trim()).equals(""))) {
      Logger.log(transactionAmount, id, 4, instance + ".getInitUrl()", " NullParameterException");
      throw new NullParameterException();
    }
    // The context must already exist in the registry; this method never creates one.
    final IdRecord idRecord = (IdRecord) ClientContextRegistry.getIdRecords().lookup(id);
    if (idRecord == null) {
      Logger.log(transactionAmount, id, 4, instance + ".getInitUrl()", "NoSuchContextException");
      throw new NoSuchContextException();
    }
    if (idRecord.isRequestCalled() == true) {
      Logger.log(transactionAmount, id, 4, instance + ".getInitUrl()", "RequestAlreadyCalledException");
      throw new RequestAlreadyCalledException();
    }
    idRecord.setMerchantId(merchantId);
    idRecord.setTransactionAmount(transactionAmount);
    idRecord.setTransactionDate(transactionDate);
    // The flag is set before any server call so a second concurrent or repeated call fails with
    // RequestAlreadyCalledException; every failure path that throws ServiceNotAvailableException
    // clears it again.
    idRecord.setRequestCalled(true);
    String redirectionUrl = null;
    boolean isHttps = false;

    // In stub mode the redirection URL and the HTTPS flag come from bouchon.properties in the
    // user's home directory instead of the server; a missing file or key only logs and falls
    // through to the empty check below.
    if (Configuration.stubMode) {
      //get server address from config file (for bouchon)
      Properties props = new Properties();
      try {
        props.load(new FileInputStream(System.getProperty("user.home") + File.separator + "bouchon.properties"));
        redirectionUrl = props.getProperty("urlReturn");
        isHttps = Boolean.valueOf(props.getProperty("sessionStarted")).booleanValue();  
      } catch (Exception ex) {
        Logger.log(transactionAmount, id, 3, instance + "getInitUrl", "" + ex.toString(), ex);
      }
      // An absent or empty urlReturn resets the request flag before throwing, so the caller may
      // ask for the init URL again on the same context.
      if ((redirectionUrl == null) || (redirectionUrl.equals(""))) {
        idRecord.setRequestCalled(false);
        Logger.log(transactionAmount, id, 4, instance + ".getInitUrl()", "ServiceNotAvailableException");
        throw new ServiceNotAvailableException();
      }
    } else {
      String msg = null;
      try {
        msg = instance.buildInitUrlRequest(merchantId, id, transactionAmount, transactionDate, defaultUrl, errorUrl,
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
        Logger.log(transactionAmount, id, 4, instance + ".getInitUrl()", "" + ex.toString(), ex);
        throw new ServiceNotAvailableException();
      }
    }

    final StringBuffer response = new StringBuffer(redirectionUrl);

    // the URL is only checked and logged, it is returned even when malformed
    try {
      new URL(redirectionUrl);
    } catch (MalformedURLException mue) {
      Logger.log(transactionAmount, id, 4, instance + ".getInitUrl()", "MalformedURLException : " + redirectionUrl);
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
      response.append(URLEncoder.encode(transactionAmount));
      response.append("&serviceName=");
      response.append(URLEncoder.encode(transactionDate));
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
    if (Configuration.stubMode) {
      idRecord.setHttps(isHttps);
    }

    Logger.log(transactionAmount, id, 6, instance + ".getInitUrl() ", " response = " + response);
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
    final IdRecord idRecord = (IdRecord) ClientContextRegistry.getIdRecords().lookup(id);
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
    final Invoice idRecord = (Invoice) (ClientContextRegistry.getInvoices()).lookup(oebRef);
    if (idRecord == null) {
      Logger.log(storeId, Logger.NO_SESSION, 4, instance + ".getInvoiceNumber()",
          "NoSuchDebitRequestReferenceException");
      throw new NoSuchDebitRequestReferenceException();
    }
    final String response = idRecord.getInvoiceNumber();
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
    final IdRecord idRecord = (IdRecord) ClientContextRegistry.getIdRecords().lookup(id);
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
    final AuthorisationRequest idRecord =
        (AuthorisationRequest) (ClientContextRegistry.getAuthorisationRequests()).lookup(transRef);
    if (idRecord == null) {
      Logger.log(4, instance + ".getOrderNumber()", " NoSuchAuthorisationRequestException");
      throw new NoSuchAuthorisationRequestException();
    }
    final String response = idRecord.getOrderNumber();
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
    final ClientContext idRecord = (ClientContext) (ClientContextRegistry.getClientContexts()).lookup(idSession);
    if (null == idRecord) {
      Logger.log(storeId, idSession, 4, instance + "." + msg + "()", "NoSuchProfilException");
      throw new NoSuchProfilException("No context for client");
    }
    // A context without a profil is rejected, even for the login code that does not read from the
    // profil.
    final AuthInfo profil = idRecord.getProfil();
    if (null == profil) {
      Logger.log(storeId, idSession, 4, instance + "." + msg + "()", "NoSuchProfilException");
      throw new NoSuchProfilException("No profil for client");
    }

    // A code with no case returns the empty string rather than null, though a matched field that
    // is null is returned as null.
    String response = "";
    switch (field) {
      case 10000:
        response = profil.field10000;
        break;
      case 10001:
        response = profil.field10001;
        break;
      case 10003:
        response = profil.field10003;
        break;
      case 10004:
        response = profil.field10004;
        break;
      case 10005:
        response = profil.field10005;
        break;
      case 10006:
        response = profil.field10006;
        break;
      case 10007:
        response = profil.field10007;
        break;
      case 10008:
        response = profil.field10008;
        break;
      case 10009:
        response = profil.deliveryPostalCode;
        break;
      case 10010:
        response = profil.deliveryTown;
        break;
      case 10011:
        response = profil.field10011;
        break;
      case 10012:
        response = profil.field10012;
        break;
      case 10013:
        response = profil.billingPostalCode;
        break;
      case 10014:
        response = profil.billingTown;
        break;
      case 10015:
        response = profil.field10015;
        break;
      case 10016:
        response = profil.lastName;
        break;
      case 10017:
        response = profil.field10017;
        break;
      case 10018:
        response = profil.field10018;
        break;
      case 10019:
        response = profil.userRight;
        break;
      case 10020:
        // Concatenating with "" turns the flag into its string form, e.g. "true" or "false".
        response = "" + profil.flag10020;
        break;
      case 10021:
        response = profil.field10021;
        break;
      case 10022:
        response = profil.phoneNumber;
        break;
      // This code reads the login from the client context, not the profil, but still requires a
      // profil to be present.
      case 10023:
        response = idRecord.getLogin();
        break;
      case 10029:
        response = "" + profil.flag10029;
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
    final ClientContext idRecord = (ClientContext) (ClientContextRegistry.getClientContexts()).lookup(idSession);
    if (null == idRecord) {
      Logger.log(storeId, idSession, 4, instance + ".getProfilType()", "NoSuchProfilException");
      throw new NoSuchProfilException("No context for client");
    }

    // Unlike the profil getters, the profil type is read from the context, so a missing profil
    // does not cause NoSuchProfilException here.
    int response = idRecord.getProfilType();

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
    } else if (merchantId.equals(DemoGateway.DEMO_MERCHANT_ID)) {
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
  protected static int getRetryCount() {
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
}
