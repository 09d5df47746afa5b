package itlm.directkit;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.Vector;
import itlm.crypto.RandomBytes;
import itlm.logging.Logger;

/**
 * This class is the public API of the DirectKit.
 */
public class DirectKit {
  private static transient DirectKit   instance;
  private static    int    defaultMode         = 1;
  private static    int    minorVersion        = 3;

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
    ClientContext clientContext = (ClientContext) ClientContextRegistry.getClientContexts().get(sessionTrackingId);
    if (clientContext == null) {
      Logger.log(storeId, sessionTrackingId, 4, instance + ".getUserStoreIdList()", "NoSuchProfilException");
      throw new NoSuchProfilException("No context for client");
    }

    // The demo store is answered locally, after the same parameter and context checks as a real
    // store.
    if (storeId.equals(DemoGateway.demoStoreId)) { // DEMO
      return DemoGateway.getUserStoreIdList(sessionTrackingId, userId);
    }

    String request_xml = instance.buildUserStoreIdListRequest(storeId, sessionTrackingId, userId);

    try {
      // The cast assumes the service answers with a Vector of strings; a null result is returned
      // to the caller as null, not as an empty array.
      Vector date_daList=(Vector)instance.sendXmlRequest(true, request_xml, clientContext);

      if(date_daList!=null)
      {
	String date_das[]=new String[date_daList.size()];
	date_daList.toArray(date_das);

        // Concatenating the array logs its identity, not its contents.
        Logger.log(storeId, sessionTrackingId, 7, instance + ".getUserStoreIdList()" , 
	    "response  =" + date_das);
	    
        return date_das;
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
    // The version is assembled from the major version, getMaxLength and getRetryCount, joined by
    // dots; main prints the same string.
    return getMajorVersion() +"." + DirectKit.getMaxLength() +"." + DirectKit.getRetryCount();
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

    AuthorisationRequest authorisationRequest = (AuthorisationRequest) ClientContextRegistry.getPendingAuthorisations().get(urlRedirect);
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

    ClientContext clientContext = (ClientContext) ClientContextRegistry.getClientContexts().get(sessionTrackingId);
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
    if (storeId.equals(DemoGateway.demoStoreId))
    {
      return true;
    }
    
    String request_xml = instance.buildIpAddrEnabledRequest(storeId,sessionTrackingId, customerIPAddress);
    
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
    System.out.println("DirectKit version " + getMajorVersion() +"." + DirectKit.getMaxLength() +"."+ DirectKit.getRetryCount());
  }

  /**
  @return a new identifier, registered together with its key in the id records.
  */
  public static synchronized String newId() throws ServiceNotAvailableException {
    Logger.log(7, instance + ".newId()", "");
    StringBuffer sb = new StringBuffer();
    StringBuffer sb1 = new StringBuffer();
    String interfaceIP = null;
	if(!Configuration.stubMode)
	{
	    try 
	    {
        //get interface ip   
        interfaceIP = DigestUtil.getLcaConnection(false).getInterfaceIp();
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
          // The stream opened here is never closed.
          propsFileStream = new FileInputStream(homeDir
                + File.separator + "bouchon.properties");
          prop.load(propsFileStream);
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
    ClientContextRegistry.getIdRecords().put(sb.toString(), idr);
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
    String invoiceId = ClientContextRegistry.newInvoiceId();

    invoice.setInvoiceId(invoiceId);
    ClientContextRegistry.getInvoices().put(invoiceId, invoice);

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

  private static void notifyCallingUrl3(String configNotification_url, String id) {
    try {
      // Call the configured notification url
      String notifyUrl = Configuration.getValue(configNotification_url, "", false);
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
}
