package itlm.demo;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Shop constants, partly read from the configuration file MERCHANT_PROPERTIES_FILE
 * in the user's home directory.
 */
class Constants {

    /**
     * MERCHANT_HTTP_PORT is the Merchant HTTP Port for back-notification responses.
     * This value is read on the "MerchantHTTPPort" key value in file MERCHANT_PROPERTIES_FILE.
     */
    public static int MERCHANT_HTTP_PORT;


    /**
      * MERCHANT_HOST_NAME is the Merchant Host Name for back-notification responses.
      * This String is read on the "MerchantHostName" key value in file MERCHANT_PROPERTIES_FILE.
      */
    public static String MERCHANT_HOST_NAME = null;
    /**
      * MERCHANT_REP_NAME is the Merchant Folder Name for back-notification responses.
      * This String is read on the "MerchantFolderName" key value in file MERCHANT_PROPERTIES_FILE.
      */
    public static String MERCHANT_REP_NAME = null;
    /**
      * MERCHANT_STORE_ID is the Merchant Store Id for back-notification responses.
      * This String is read on the "MerchantStoreId" key value in file MERCHANT_PROPERTIES_FILE.
      */
    public static String MERCHANT_STORE_ID = null;
    /**
      * MERCHANT_FILE_NAME is the Merchant File Name for back-notification responses.
      * This String is read on the "MerchantBackServletName" key value in file MERCHANT_PROPERTIES_FILE.
      */
    public static String MERCHANT_FILE_NAME = "itlm.demo.Demo";
    /**
      * "sessionTrackingId" is the cookie name where sessionTrackingId is stored on client machine
      * for the session tracking.
      */
    public static String SESSIONTRACKINGID_COOKIES_NAME = "sessionTrackingId";
      
    /**
      * SHIPPING VAT rate:
     */
    public static double SHIPPING_VAT_RATE ;
    /**
      * SHIPPING rate:
     */
    public static double SHIPPING_RATE=10;

    /**
     *  List of Constants 
    */
    public static String AUTHENTICATION_REQUEST_NAME = "authRequest";
    public static String AUTHORISATION_REQUEST_NAME = "daRequest";
    public static String SUBSCRIPTION_REQUEST_NAME = "daraRequest";
    public static String CART_DIGITAL_TYPE_STRING= "digitalCart";
    public static String CART_MIXED_TYPE_STRING= "mixedCart";
    public static String CART_PHYSICAL_TYPE_STRING= "physicalCart";
    public static String CART_UNDEFINED_TYPE_STRING= "undefinedCart";
    public static int CLIENTCONTEXT_TIMEOUT=3600000; //ms = 1H
    public static String ENHANCEDPROFIL_REQUEST_NAME = "enhancedProfil";
    public static String INVOICE_REQUEST_NAME = "newInvoiceRequest";
    public static String ITEM_DIGITAL_TYPE_STRING= "digitalItem";
    public static String ITEM_PHYSICAL_TYPE_STRING= "physicalItem";
    public static String ITEM_SUBSCRIPTION_TYPE_STRING= "subscriptionItem";
    public static String MERCHANT_ADMIN_NAME = "itlm.demo.Admin";
    public static int PROFIL_TYPE_MERCHANT=2;
    public static String PROFIL_TYPE_MERCHANT_STRING= "merchant";
    public static int PROFIL_TYPE_USER=1;
    public static String PROFIL_TYPE_USER_STRING= "client";
    public static String SHIPPER_NAME ="SNCF";
   
    /**
     * MERCHANT_PROPERTIES_FILE is the name of the configuration file,
     * looked up in the user's home directory.
     */
    public static String MERCHANT_PROPERTIES_FILE = "demo.properties";

    public static String TEST_SUB_ID = "testSub";
    public static String KRONOS_REQUESTED = "kronos";
    public static String KRONOS_ID_COOKIES_NAME = "kronosId";
    public static String KRONOS_KEY_COOKIES_NAME = "kronosKey";
    
    public static String KRONOS_STOP_SESSION_NAME = "kronosStop";
    public static String KRONOS_SERVICE_CODE = "lcaTestServiceCode";
    public static String KRONOS_SERVICE_NAME = "Service de test Kronos sur DirectLCA";
    public static String KRONOS_ERROR_URL = "errorUrl";
    public static String KRONOS_END_URL = "endUrl";
  
    /**
     * shopProperties is the Properties object loaded from the configuration file.
     */
    private static Properties shopProperties;

    // static initialisation from the configuration file
    static {
      shopProperties = new Properties();
      FileInputStream cisInputStream = null;
      
      String configFilePath = MERCHANT_PROPERTIES_FILE;
      String osName = System.getProperty("os.name");
      // This first Log call initialises ApplicationLog, which reads demo.properties separately to
      // find DemoLogPath.
      Log.log(Log.INFO,"itlm.demo.Constants.static : Shop on " + osName + " starting...");
      try {
          configFilePath = System.getProperty("user.home") + System.getProperty("file.separator") + MERCHANT_PROPERTIES_FILE;
          Log.log(Log.INFO,"itlm.shop.Constants.Merchant : Configuration file is " + configFilePath);
          cisInputStream = new FileInputStream(configFilePath);
      } catch (Exception e) {
          Log.log(Log.ERROR,"itlm.demo.Constants.static :"+e.toString(),e);
      }
      // If the file cannot be opened, nothing below runs and the declared defaults stay: port 0,
      // VAT rate 0.0, shipping rate 10, and host, folder and store id null. These differ from the
      // fallbacks of 80 and 19.6 used when only a key is bad.
      if (cisInputStream != null) {
        try {
            // A failed load does not skip the reads below; keys that were not loaded fall back to
            // their defaults.
            shopProperties.load(cisInputStream);
            cisInputStream.close();
        } catch (Exception e) {
            Log.log(Log.ERROR,"itlm.demo.Constants.static :"+e.toString(),e);
        }
        
        // Initialisation static
        String strPort = readString("MerchantHTTPPort");
        try {
            // A missing key gives a null string, and new Integer(null) throws
            // NumberFormatException, so both a missing and a non-numeric value give 80. The range
            // is not checked.
            MERCHANT_HTTP_PORT = new Integer(strPort).intValue();
        } catch (NumberFormatException nfe) {
            Log.log(Log.WARN,"itlm.demo.Constants.static : " + nfe.toString(),nfe);
            MERCHANT_HTTP_PORT = 80;
        }
        
        // Initialisation static
        MERCHANT_HOST_NAME = readString("MerchantHostName");
        // Host, folder and store id become null when their key is missing; the error is logged and
        // loading goes on.
        if (MERCHANT_HOST_NAME==null) {
            Log.log(Log.ERROR,"itlm.demo.Constants.static : Can't read constant 'MerchantHostName'");
        }
        // Initialisation static
        MERCHANT_REP_NAME = readString("MerchantFolderName");
        if (MERCHANT_REP_NAME==null) {
            Log.log(Log.ERROR,"itlm.demo.Constants.static : Can't read constant 'MerchantFolderName'");
        }
        // Initialisation static
        MERCHANT_STORE_ID = readString("MerchantStoreId");
        if (MERCHANT_STORE_ID==null) {
            Log.log(Log.ERROR,"itlm.demo.Constants.static : Can't read constant 'MerchantStoreId'");
        }
        // Initialisation static
        String strFileName = readString("MerchantBackServletName");
        // Unlike the three above, the file name keeps its default "itlm.demo.Demo" when the key is
        // missing.
        if (strFileName==null) {
            Log.log(Log.ERROR,"itlm.demo.Constants.static : Can't read constant 'MerchantBackServletName'");
        } else MERCHANT_FILE_NAME = strFileName;
        
        // Initialisation static VAT rate
        String strVatRate = readString("ShippingVATRate");
        try {
            // Double here resolves to itlm.demo.Double, which shadows java.lang.Double inside this
            // package. A comma is therefore accepted ("5,5" gives 5.5), but exponents are not, and
            // null throws NumberFormatException, which gives 19.6.
            SHIPPING_VAT_RATE = Double.parseDouble(strVatRate);
        } catch (NumberFormatException nfe) {
            Log.log(Log.WARN,"itlm.demo.Constants.static : " + nfe.toString(),nfe);
            SHIPPING_VAT_RATE = 19.6;
        }
        
        // Initialisation static shipping rate
        String strShippingRate = readString("ShippingRate");
        try {
            // Uses the same parser as the VAT rate; the fallback equals the declared default of
            // 10.
            SHIPPING_RATE = Double.parseDouble(strShippingRate);
        } catch (NumberFormatException nfe) {
            Log.log(Log.WARN,"itlm.demo.Constants.static : " + nfe.toString(),nfe);
            SHIPPING_RATE = 10;
        }
        
        // Kronos service code
        String strKronosCode = readString("KronosServiceCode");
        // The Kronos keys and TestSubId are optional: they override their defaults only when
        // present, and nothing is logged when they are missing. A key with an empty value replaces
        // the default with "".
        if (strKronosCode != null) KRONOS_SERVICE_CODE = strKronosCode;

        // Kronos service name
        String strKronosName = readString("KronosServiceName");
        if (strKronosName != null) KRONOS_SERVICE_NAME = strKronosName;

        // Kronos error URL
        String strKronosError = readString("KronosErrorUrl");
        if (strKronosError != null) KRONOS_ERROR_URL = strKronosError;

        // Kronos end URL
        String strKronosEnd = readString("KronosEndUrl");
        if (strKronosEnd != null) KRONOS_END_URL = strKronosEnd;
        
        // Test subscription id

        String strTestSubId = readString("TestSubId");
        if (strTestSubId != null) TEST_SUB_ID = strTestSubId;
        
      } else {
        Log.log(Log.ERROR,"itlm.demo.Constants.static : Can't open Constants File , MERCHANT_PROPERTIES_FILE="+configFilePath);
      }
      Log.log(Log.INFO,"itlm.demo.Constants.static : Shop on " + osName + " : if there are no errors above, it's OK.");
    }
    
    public Constants() {
    }
    
    /**
     * Return the String value of a key in the 
     * demo.properties configuration file
     * @param key is the String key to search in the demo.properties file
     * @return the value of the key in the configuration file as a String
     * return null if the String is not assigned or the key is not in the file
     */
    public static String readString(String key) {
        // Values are trimmed, so " 8080 " in the file gives "8080". Every successful read is
        // logged at INFO together with its value.
        String result = null;
        try {
            // a missing property makes trim() throw, which is handled below
            result = (shopProperties.getProperty(key)).trim();
            if (result == null) {
                Log.log(Log.WARN,"itlm.demo.Contants.readString() : The property '"+key+"' is not assigned in configuration file.");
            } else {
                Log.log(Log.INFO,"itlm.demo.Contants.readString() : Configuration "+key+"="+result);
            }
        } catch (Exception e) {
            Log.log(Log.WARN,"itlm.demo.Contants.readString() : The property '"+key+"' doesn't exist in configuration file.");
        }
        return result;
    }
}
