/*
 * Holds the DirectKit's process-wide settings as public static fields and fills them from a
 * properties file. The static initializer finds directkit.properties through ConfigPath and loads
 * it into the shared properties object. initDirectKit then reads keys from that object through
 * readStringProperty, picks which keys are required from its start-mode argument, and may start
 * the XML and concurrent servers. readStringPropertyLogged is the single lookup path: it trims
 * found values and throws for a missing key that has no default. saveDirectLcaConfiguration works
 * in the other direction, copying the Act or Duration handler fields back into properties through
 * writeStringProperty and rewriting the whole file.
 */
package itlm.directkit;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import itlm.util.ConfigPath;
import itlm.util.ContextHolder;
import itlm.logging.Logger;

/**
 * All members are static, so the fields act as shared mutable state: a value set by initDirectKit
 * is the value every other reader sees afterwards.
 */
public class Constants {
	
	
	/**
	 * Fixed pieces of an HTTP response head, kept as bytes so they can be written straight to an
	 * output stream; getBytes uses the platform charset, and these strings are plain ASCII.
	 */
	public final static byte[] CONTENT_TYPE_HEADER = "Content-Type: text/xml\r\n".getBytes();
	/**
	 * Carries no value or line end of its own, so the decimal length and a CRLF have to be written
	 * after it.
	 */
	public final static byte[] CONTENT_LENGTH_HEADER = "Content-Length: ".getBytes();
	public final static byte[] CRLF = "\r\n".getBytes();
	/**
	 * Ends the head: the CRLF closing the last header plus the empty line that separates the head
	 * from the body.
	 */
	public final static byte[] HEADER_END = "\r\n\r\n".getBytes();
	public final static byte[] KEEP_ALIVE_HEADER = "Connection: Keep-Alive\r\n".getBytes();
	public final static byte[] CONNECTION_CLOSE_HEADER = "Connection: close\r\n".getBytes();
	/**
	 * Starts with a space, so the protocol token has to be written just before it to form a full
	 * status line.
	 */
	public final static byte[] OK_STATUS_LINE = " 200 OK\r\n".getBytes();
	public final static byte[] SERVER_HEADER = "Server: Apache XML-RPC 1.0\r\n".getBytes();
	
	
	
	/**
	 * -1 means the port has not been read; initDirectKit replaces it only in start modes that read
	 * DirectKitXmlServerPort, and only when the value parses as an integer.
	 */
	public static int xmlServerPort = -1;
	/**
	 * Set from DirectKitConcurrentServerPort when RunConcurrentServer is yes or the mode is
	 * DKitLcaServer, otherwise left at -1.
	 */
	public static int concurrentServerPort = -1;
	public static String concurrentServerHost;

	/**
	 * Resolved from DirectKitServerLocalIPAddress; left null when that property is absent, "*" or
	 * empty, and initDirectKit returns false if the name resolves to more than one address.
	 */
	public static InetAddress[] localAddresses;

	public static int defaultBacklog = 50;

	/**
	 * Act handler target, read only in ActDLCACommunicationHandler mode and written back by
	 * saveDirectLcaConfiguration(true).
	 */
	public static String actLcaServerHost;
	public static int actLcaServerPort = -1;

	/**
	 * Duration handler target, read only in DurationDLCACommunicationHandler mode and written back
	 * by saveDirectLcaConfiguration(false).
	 */
	public static String durationLcaServerHost;
	public static int durationLcaServerPort = -1;

	//Timeouts in milliseconds
	//---------------------------------------------------
	public static int syncRequestTimeout = 60000; //1 minute
	/**
	 * Each pending timeout can be overridden by a property of the same name, such as
	 * DiPendingTimeout; an unparsable value is logged and the default is kept.
	 */
	public static int diPendingTimeout = 300000; //5 minutes
	public static int ddPendingTimeout = 300000; //5 minutes
	public static int daPendingTimeout = 300000; //5 minutes
	public static int daraPendingTimeout = 300000; //5 minutes
	public static int clientContextTimeout = 2700000; //45 minutes
	public static int kidStartSessionTimeout = 45000; //45 seconds
	//---------------------------------------------------

	//Methods
	//---------------------------------------------------
	public static String GET_AUTHENTICATION_URL_METHOD = "getAuthenticationUrl";
	/**
	 * Names of remote operations, one string each; none of them is read from the configuration
	 * file, and they are not final.
	 */
	public static String GET_AUTHORISATION_URL_WITH_DELIVERY_ADDRESS_METHOD = "getAuthorisationUrlWithDeliveryAddress";
	public static String GET_AUTHENTICATION_URL_WLP_METHOD = "getAuthenticationUrlWLP";
	public static String GET_AUTHENTICATION_URL_TGP_METHOD = "getAuthenticationUrlTGP";
	public static String GET_AUTHENTICATION_URL_FOR_MERCHANT_METHOD = "getAuthenticationUrlForMerchant";
	public static String IS_IDENTIFIED_METHOD = "isIdentified";
	public static String GET_PROFIL_TYPE_METHOD = "getProfilType";
	public static String GET_DELIVERY_ADDRESS1_METHOD = "getDeliveryAddress1";
	public static String GET_DELIVERY_ADDRESS2_METHOD = "getDeliveryAddress2";
	public static String GET_POSTAL_CODE_DELIVERY_ADDRESS_METHOD = "getPostalCodeDeliveryAddress";
	public static String GET_TOWN_DELIVERY_ADDRESS_METHOD = "getTownDeliveryAddress";
	public static String IS_ABLE_TO_MODIFY_DELIVERY_ADDRESS_METHOD ="isAbleToModifyDeliveryAddress";
	public static String GET_COMPANY_NAME_METHOD = "getCompanyName";
	public static String GET_COMPANY_SIRET_NUMBER_METHOD = "getCompanySiretNumber";
	public static String GET_COMPANY_TCPRO_ACCOUNT_METHOD = "getCompanyTcproAccount";
	public static String GET_BILLING_ADDRESS1_METHOD = "getBillingAddress1";
	public static String GET_BILLING_ADDRESS2_METHOD = "getBillingAddress2";
	public static String GET_POSTAL_CODE_BILLING_ADDRESS_METHOD = "getPostalCodeBillingAddress";
	public static String GET_TOWN_BILLING_ADDRESS_METHOD = "getTownBillingAddress";
	public static String GET_COMPANY_BILLING_PERIOD_METHOD = "getCompanyBillingPeriod";
	public static String GET_COMPANY_PAYMENT_CONDITION_METHOD = "getCompanyPaymentCondition";
	public static String GET_COMPANY_VAT_NUMBER_METHOD = "getCompanyVatNumber";
	public static String GET_ENHANCED_PROFIL_METHOD = "getEnhancedProfil";
	public static String GET_FIRST_NAME_METHOD = "getFirstName";
	public static String GET_LAST_NAME_METHOD = "getLastName";
	public static String GET_EMAIL_ADDRESS_METHOD = "getEMailAddress";
	public static String GET_PHONE_NUMBER_METHOD = "getPhoneNumber";
	public static String GET_AUTHORISATION_URL_METHOD = "getAuthorisationUrl";
	public static String IS_AUTHORISED_METHOD = "isAuthorised";
	public static String GET_ORDER_NUMBER_METHOD = "getOrderNumber";
	public static String NEW_INVOICE_METHOD = "newInvoice";
	public static String NEW_INVOICE_WITH_DELIVERY_ADDRESS_METHOD = "newInvoiceWithDeliveryAddress";
	public static String ADD_INVOICE_ITEM_METHOD = "addInvoiceItem";
	public static String ADD_INVOICE_ITEM_WITH_EXTENDED_PARAMETERS_METHOD = "addInvoiceItemWithExtendedParameters";
	public static String SETTLE_INVOICE_METHOD = "settleInvoice";
	public static String GET_INVOICE_NUMBER_METHOD = "getInvoiceNumber";
	public static String RENEW_SECRET_KEY_METHOD = "renewSecretKey";
	public static String CANCEL_AUTHORIZATION_METHOD = "cancelAuthorization";
	/**
	 * Has no initializer here; the static block sets it to a one-character string whose only char
	 * has code 3.
	 */
	public static String DELIMITER;
	public static String GET_AUTHENTICATION_ERROR_METHOD = "getAuthenticationError";
	public static String GET_AUTHENTICATION_URL_ENHANCED_PROFIL_METHOD = "getAuthenticationUrlEnhancedProfil";
	public static String GET_AUTHENTICATION_URL_ENHANCED_PROFIL_TGP_METHOD = "getAuthenticationUrlEnhancedProfilTGP";
	public static String GET_AUTHENTICATION_URL_ENHANCED_PROFIL_WLP_METHOD = "getAuthenticationUrlEnhancedProfilWLP";
	public static String GET_AUTHORISATION_ERROR_METHOD = "getAuthorisationError";
	public static String GET_AUTHORISATION_REFERENCE_METHOD = "getAuthorisationReference";
	public static String GET_AUTHORISATION_URL_WITH_ORDER_NUMBER_METHOD = "getAuthorisationUrlWithOrderNumber";
	public static String GET_AUTHORISATION_URL_WITH_ORDER_NUMBER_WDA_METHOD = "getAuthorisationUrlWithOrderNumberWDA";
	public static String GET_COUNTRY_CODE_BILLING_ADDRESS_METHOD = "getCountryCodeBillingAddress";
	public static String GET_COUNTRY_CODE_DELIVERY_ADDRESS_METHOD = "getCountryCodeDeliveryAddress";
	public static String GET_ERROR_DESCRIPTION_METHOD = "getErrorDescription";
	public static String GET_USER_RIGHT_METHOD = "getUserRight";
	public static String NEW_INVOICE_WITH_INVOICE_NUMBER_METHOD = "newInvoiceWithInvoiceNumber";
	public static String NEW_INVOICE_WITH_INVOICE_NUMBER_WDA_METHOD = "newInvoiceWithInvoiceNumberWDA";
	public static String WAIT_FOR_AUTHENTICATION_RESPONSE_METHOD = "waitForAuthenticationResponse";
	public static String WAIT_FOR_AUTHORISATION_RESPONSE_METHOD = "waitForAuthorisationResponse";
	public static String GET_SUBSCRIPTION_URL_METHOD = "getSubscriptionUrl"; 
	public static String WAIT_FOR_SUBSCRIPTION_RESPONSE_METHOD = "waitForSubscriptionResponse";  
	public static String IS_SUBSCRIPTION_ALLOWED_METHOD = "isSubscriptionAllowed";
	public static String GET_SUBSCRIPTION_ERROR_METHOD = "getSubscriptionError";
	//---------------------------------------------------

	public static int PHYSICAL_CART_CODE = 1;
	/**
	 * Cart codes are 1 physical, 2 digital, 3 mixed, 4 undefined, each paired with a name string.
	 */
	public static String PHYSICAL_CART_NAME = "physicalCart";
	public static int DIGITAL_CART_CODE = 2;
	public static String DIGITAL_CART_NAME = "digitalCart";
	public static int MIXED_CART_CODE = 3;
	public static String MIXED_CART_NAME = "mixedCart";
	public static int UNDEFINED_CART_CODE = 4;
	public static String UNDEFINED_CART_NAME = "undefinedCart";

	/**
	 * Created in the static initializer and shared by every read and write in this class; if the
	 * file cannot be opened it remains an empty Properties rather than null.
	 */
	public static Properties properties;


	/**
	 * Item codes order the kinds differently from cart codes: here 1 is digital and 2 physical,
	 * while for carts 1 is physical and 2 digital, so a code cannot be carried from one set to the
	 * other.
	 */
	public static int DIGITAL_ITEM_CODE = 1;
	public static String DIGITAL_ITEM_NAME = "digitalItem";
	public static int PHYSICAL_ITEM_CODE = 2;
	public static String PHYSICAL_ITEM_NAME = "physicalItem";
	public static int SUBSCRIPTION_ITEM_CODE = 3;
	public static String SUBSCRIPTION_ITEM_NAME = "subscriptionItem";


	/**
	 * Built once in the static initializer from ConfigPath's directory plus directkit.properties,
	 * and stays null if ConfigPath throws; saveDirectLcaConfiguration writes back to this same
	 * path.
	 */
	private static String configFilePath;

	//For the ActDLCACommunicationHandler
	public static String actSecretKey = "";
	/**
	 * Read in either handler mode, with a single-space default; see the equality check in
	 * initDirectKit.
	 */
	public static String actKeyMasterLogin;
	/**
	 * Empty until initDirectKit reads A_KeyMasterPassword, which is required in Act mode and is
	 * read without echoing its value.
	 */
	public static String actKeyMasterPassword = "";

	//For the DurationDLCACommunicationHandler
	public static String durationSecretKey = "";
	public static String durationKeyMasterLogin;
	/**
	 * Empty until initDirectKit reads D_KeyMasterPassword, which is required in Duration mode and
	 * is read without echoing its value.
	 */
	public static String durationKeyMasterPassword = "";

	//Socks proxy settings
	public static String socksProxyHost = "no_socks_proxy";
	/**
	 * Read only when UseSocksProxy is yes, ignoring case; otherwise the host and port keep these
	 * marker values.
	 */
	public static int socksProxyPort = -1;
	public static String useSocksProxy = "no";

	public static String GET_USER_ID_METHOD = "getUserId";


	//Key manager
	//--------------------------------------
	//Period in which a key can be used.
	//This period is passed by configuration and configured in milliseconds. Default is one month.
	public static long keyRenewInterval = 2592000000L;
	//Time before the end of the period in which a new key will be requested
	public static int keyRenewTime = 5;
	//Time of the last key update
	public static long actLastKeyUpdate = 1;
	/**
	 * Both last-update values start at 1, are loaded from A_/D_DirectKitLastKeyUpdate with the
	 * current value as default, and are written back by saveDirectLcaConfiguration.
	 */
	public static long durationLastKeyUpdate = 1;

	/**
	 * Passed to Logger.setLevel at the very end of initDirectKit, so log calls made earlier in
	 * that method run under whatever level the Logger already had.
	 */
	public static String logLevel = "INFO";
	/**
	 * Compared with yes ignoring case; when it matches, initDirectKit reads both the XML and the
	 * concurrent server settings whatever the start mode.
	 */
	public static String runConcurrentServer = "no";

	/**
	 * Fixed value; initDirectKit does not read it from the file.
	 */
	public static double maxAmount = 999999.99;

	public static int kidClientContextTimeout = 600000; //10 minutes
	public static int systestTimerPeriod = 60000; //1 minute
	public static boolean plugged = false;

	/**
	 * Written by setContext, which also passes the same value to ContextHolder.
	 */
	public static String currentContext;
	/**
	 * Declared above the static block because static initializers run in text order, and the
	 * block's log calls need this prefix to be assigned already.
	 */
	private static String LOG_PREFIX = Constants.class.getName();

	static {

		// properties is declared without an initializer, so no field initializer can later
		// overwrite this assignment.
		properties = new Properties();
		FileInputStream in = null;
		StringBuffer delimiter = new StringBuffer();
		// DELIMITER is built from the single character with code 3.
		delimiter.append((char)3);
		DELIMITER = new String(delimiter.toString());
		
		String ossystem = System.getProperty("os.name");
		Logger.log(6, LOG_PREFIX+".static", "DirectKit on " + ossystem + " starting...");
		try {
			// Any failure here, including ConfigPath throwing, is logged and leaves in as null;
			// configFilePath stays null only if the failure happens before it is assigned.
			String configPath = ConfigPath.getConfigDirectory();
			configFilePath = configPath+System.getProperty("file.separator")+""+"directkit.properties";
			in = new FileInputStream(configFilePath);
		}
		catch(Exception e) {
			Logger.log(3, LOG_PREFIX+".static : Exception = ", e.toString(), e);
		}

		// If the file could not be opened, properties stays empty rather than null. initDirectKit
		// then fails on the first property that has no default, because readStringProperty throws
		// for it.
		if (in != null) {
			try {
				// A load failure is logged, and the origin and path are still reported below.
				properties.load(in);
				in.close();
			}
			catch(Exception e) {
				Logger.log(3, LOG_PREFIX+".static : Exception = ", e.toString(), e);
			}

			String configOrigin = null;
			// Origin codes 0 and 1 get their own labels; 2 and any other value are both reported
			// as the user-home default.
			switch(ConfigPath.getOrigin()) {
			case 0 : configOrigin = "JVM Variable"; break;
			case 1 : configOrigin = "Environment Variable"; break;
			case 2 : configOrigin = "Default Variable (User Home Directory)"; break;
			default: configOrigin = "Default Variable (User Home Directory)"; break;
			}

			Logger.log(6, LOG_PREFIX+".static", "Configuration Path coming from " + configOrigin);
			Logger.log(6, LOG_PREFIX+".static", "Configuration file is " + configFilePath);
		}
		else {
			Logger.log(3, LOG_PREFIX+".static", "Can't open Constants File , DIRECT_KIT_PROPERTIES_FILE="+configFilePath);
		}
	};


	/**
	 * Returns null when the static initializer failed before it built the path.
	 */
	public static String getConfigFilePath() {
		return configFilePath;
	}



	/**
	 * Returns true only when every required property for the mode was found and no check failed; a
	 * missing required key makes readStringProperty throw, and the final catch turns that into
	 * false. The modes tested are DKitXmlServer, DKitLcaServer, ActDLCACommunicationHandler and
	 * DurationDLCACommunicationHandler; a null mode throws on its first equals and also ends as
	 * false.
	 */
	public static boolean initDirectKit(String dkitstartmode) {

		InetAddress[] addressesToTest;
		String prop;

		if (properties == null) {
			return false;
		}						 		   

		setContext("directKit");

		try {

			prop = null;

			// Read first because it decides whether both server blocks below run.
			runConcurrentServer = readStringProperty("RunConcurrentServer", runConcurrentServer);

			//Server
			//----------------------------------------------------------------------------
			//Properties needed to start the DirectKit Xml server
			if (runConcurrentServer.equalsIgnoreCase("yes")
					|| dkitstartmode.equals("DKitXmlServer")) {

				// Required: with a null default, an absent key throws and initDirectKit returns
				// false, while a present but non-numeric value is only logged and xmlServerPort
				// stays -1.
				prop = readStringProperty("DirectKitXmlServerPort", null);
				try {
					if(prop!= null) {
						xmlServerPort = (new Integer(prop)).intValue();
					}
				}
				catch (NumberFormatException ex) {
					Logger.log(4, LOG_PREFIX+".initDirectKit()",  "DirectKitXmlServerPort is not a valid port");
				}

				concurrentServerHost = readStringProperty("DirectKitConcurrentServerHost", null);

				// Defaults to "*"; found values come back trimmed, so a value made only of spaces
				// becomes "" and also leaves localAddresses null.
				prop = readStringProperty("DirectKitServerLocalIPAddress", "*");

				if (prop == null
						|| prop.equals("*")
						|| prop.equals("")
						|| prop.length() == 0) {
					localAddresses = null;
				}
				else {
					try {
						// getAllByName can return several addresses for one host name; the check
						// below rejects that case, so at most one address is kept.
						localAddresses = InetAddress.getAllByName(prop);
						//manage only one local address
						//only one element expected in the addressesToTest array
						addressesToTest = localAddresses;
						if (addressesToTest != null && addressesToTest.length > 1) {
							Logger.log(3, LOG_PREFIX+".initDirectKit()",  "more than one address is defined for this host (DirectKitConcurrentServerHost)");
							return false;
						}
					}
					catch (UnknownHostException ex) {
						Logger.log(3, LOG_PREFIX+".initDirectKit()",  ""+ex.toString(), ex);
						return false;
					}
					catch (SecurityException ex) {
						Logger.log(3, LOG_PREFIX+".initDirectKit()",  ""+ex.toString(), ex);
						return false;
					}
				}

				// Example: with RunConcurrentServer=yes and mode DKitLcaServer, the XML server is
				// started here and the LCA server is not started in the block below; with mode
				// DKitXmlServer it is the other way round. This call runs before the timeout and
				// log-level properties further down are read.
				if (!dkitstartmode.equals("DKitXmlServer")) {XmlServer.start();
				Logger.log(6, LOG_PREFIX+".initDirectKit()", "DirectKit Xml Server started.");
				}

			}
			//----------------------------------------------------------------------------

			//Properties needed to start the DirectKit Concurrent Server
			if (runConcurrentServer.equalsIgnoreCase("yes")
					|| dkitstartmode.equals("DKitLcaServer")) {
				// This block repeats the host and local-address reads of the XML block, so with
				// RunConcurrentServer=yes those properties are read twice and the second result
				// replaces the first.
				prop = readStringProperty("DirectKitConcurrentServerPort", null);
				try {
					if(prop!= null) {
						concurrentServerPort = (new Integer(prop)).intValue();
					}
				}
				catch (NumberFormatException ex) {
					Logger.log(4, LOG_PREFIX+".initDirectKit()",  "DirectKitConcurrentServerPort is not a valid port");
				}

				concurrentServerHost = readStringProperty("DirectKitConcurrentServerHost", null);

				prop = readStringProperty("DirectKitServerLocalIPAddress", "*");

				if (prop == null
						|| prop.equals("*")
						|| prop.equals("")
						|| prop.length() == 0) {
					localAddresses = null;
				}
				else {
					try {
						localAddresses = InetAddress.getAllByName(prop);
						//manage only one local address
						//only one element expected in the addressesToTest array
						addressesToTest = localAddresses;
						if (addressesToTest != null && addressesToTest.length > 1) {
							Logger.log(3, LOG_PREFIX+".initDirectKit()",  "more than one address is defined for this host (DirectKitConcurrentServerHost)");
							return false;
						}
					}
					catch (UnknownHostException ex) {
						Logger.log(3, LOG_PREFIX+".initDirectKit()",  ""+ex.toString(), ex);
						return false;
					}
					catch (SecurityException ex) {
						Logger.log(3, LOG_PREFIX+".initDirectKit()",  ""+ex.toString(), ex);
						return false;
					}
				}

				if (!dkitstartmode.equals("DKitLcaServer")) {LcaServer.start();
				Logger.log(6, LOG_PREFIX+".initDirectKit()", "DirectKit Concurrent Server started.");
				}
			}			

			useSocksProxy = readStringProperty("UseSocksProxy", useSocksProxy);
			if (useSocksProxy.equalsIgnoreCase("yes")) {
				//Proxy Host
				socksProxyHost = readStringProperty("SocksProxyHost", null);

				//Proxy Port
				prop = readStringProperty("SocksProxyPort", null);
				if (prop != null) {
					// A non-numeric SocksProxyPort is not caught inside this block, so its
					// NumberFormatException reaches the final catch and initDirectKit returns
					// false.
					socksProxyPort = (new Integer(prop)).intValue();
				}
			}

			if (dkitstartmode.equals("ActDLCACommunicationHandler")
					|| dkitstartmode.equals("DurationDLCACommunicationHandler")) {
				//A and D KeyMasterLogin
				actKeyMasterLogin = readStringProperty("A_KeyMasterLogin", " ");
				// Both logins default to a single space, so if neither key is set the two defaults
				// match and initDirectKit returns false; values are trimmed, so "x" and " x " also
				// count as the same login.
				durationKeyMasterLogin = readStringProperty("D_KeyMasterLogin", " ");

				if (actKeyMasterLogin!=null && durationKeyMasterLogin!=null && actKeyMasterLogin.equals(durationKeyMasterLogin)) {
					Logger.log(3, LOG_PREFIX+".initDirectKit()",  "Same value for Act KeyMasterLogin and Duration KeyMasterLogin forbidden.");
					return false;
				}
			}

			//Properties needed to start the Act LCA handler
			if (dkitstartmode.equals("ActDLCACommunicationHandler")) {
				actLcaServerHost = readStringProperty("A_DirectLcaConcurrentServerHost", null);

				prop = readStringProperty("A_DirectLcaConcurrentServerPort", null);
				try {
					if(prop!= null) {
						actLcaServerPort = (new Integer(prop)).intValue();
					}
				}
				catch (NumberFormatException ex) {
					Logger.log(4, LOG_PREFIX+".initDirectKit()",  "A_DirectLcaConcurrentServerPort is not a valid port");
				}

				// Required, and read with logging off so the configuration log line does not show
				// the value.
				actSecretKey = readStringPropertyLogged("A_SecretKey", null, false);

				//A KeyMasterPassword
				actKeyMasterPassword = readStringPropertyLogged("A_KeyMasterPassword", null, false);

				// The default is the current field value (1 unless set earlier) as a string; an
				// unparsable value is logged and the field keeps its previous value.
				prop = readStringProperty("A_DirectKitLastKeyUpdate", "" + actLastKeyUpdate);
				try {
					if (prop != null) {
						actLastKeyUpdate = ((new Long(prop)).longValue());
					}
					else {
						actLastKeyUpdate = 1;
					}
				}
				catch (NumberFormatException ex) {
					Logger.log(4, LOG_PREFIX+".initDirectKit()",  ""+ex.toString(), ex);
				}

			}

			//Properties needed to start the Duration LCA handler
			if (dkitstartmode.equals("DurationDLCACommunicationHandler")) {
				// Mirrors the Act block with the D_ keys and the duration fields.
				durationLcaServerHost = readStringProperty("D_DirectLcaConcurrentServerHost", null);

				prop = readStringProperty("D_DirectLcaConcurrentServerPort", null);
				try {
					if(prop!= null) {
						durationLcaServerPort = (new Integer(prop)).intValue();
					}
				}
				catch (NumberFormatException ex) {
					Logger.log(4, LOG_PREFIX+".initDirectKit()",  "D_DirectLcaConcurrentServerPort is not a valid port");
				}

				durationSecretKey = readStringPropertyLogged("D_SecretKey", null, false);

				//D KeyMasterPassword
				durationKeyMasterPassword = readStringPropertyLogged("D_KeyMasterPassword", null, false);

				prop = readStringProperty("D_DirectKitLastKeyUpdate", "" + durationLastKeyUpdate);
				try {
					if (prop != null) {
						durationLastKeyUpdate = ((new Long(prop)).longValue());
					}
					else {
						durationLastKeyUpdate = 1;
					}
				}
				catch (NumberFormatException ex) {
					Logger.log(4, LOG_PREFIX+".initDirectKit()",  ""+ex.toString(), ex);
				}
			}



			//Other properties
			//----------------------------------------------------------------------------
			prop = readStringProperty("SyncRequestTimeOut", ""+syncRequestTimeout);
			// Every timeout below follows one pattern: the current value is the default, a
			// parsable value replaces it, and a NumberFormatException is logged with the old value
			// kept. For example, SyncRequestTimeOut=abc leaves 60000. No range check is made, so 0
			// or negative values are stored as given.
			try {
				if (prop!=null) {
					syncRequestTimeout = (new Integer(prop)).intValue();
				}
			}
			catch (NumberFormatException n) {
				Logger.log(4, LOG_PREFIX+".initDirectKit()",  ""+n.toString(), n);
			}

			prop = readStringProperty("DiPendingTimeout", ""+diPendingTimeout);
			try {
				if (prop!=null) {
					diPendingTimeout = (new Integer(prop)).intValue();
				}
			}
			catch (NumberFormatException n) {
				Logger.log(4, LOG_PREFIX+".initDirectKit()",  ""+n.toString(), n);
			}

			prop = readStringProperty("DdPendingTimeout", ""+ddPendingTimeout);
			try {
				if (prop!=null) {
					ddPendingTimeout = (new Integer(prop)).intValue();
				}
			}
			catch (NumberFormatException n) {
				Logger.log(4, LOG_PREFIX+".initDirectKit()", ""+n.toString(), n);
			}

			prop = readStringProperty("DaPendingTimeout", ""+daPendingTimeout);
			try {
				if (prop!=null) {
					daPendingTimeout = (new Integer(prop)).intValue();
				}
			}
			catch (NumberFormatException n) {
				Logger.log(4, LOG_PREFIX+".initDirectKit()", ""+n.toString(), n);
			}

			prop = readStringProperty("DaraPendingTimeout", ""+daraPendingTimeout);
			try {
				if (prop!=null) {
					daraPendingTimeout = (new Integer(prop)).intValue();
				}
			}
			catch (NumberFormatException n) {
				Logger.log(4, LOG_PREFIX+".initDirectKit()", ""+n.toString(), n);
			}

			prop = readStringProperty("ClientContextTimeout", ""+clientContextTimeout);
			try {
				if (prop!=null) {
					clientContextTimeout = (new Integer(prop)).intValue();
				}
			}
			catch (NumberFormatException n) {
				Logger.log(4, LOG_PREFIX+".initDirectKit()", ""+n.toString(), n);
			}

			prop = readStringProperty("KidClientContextTimeout", ""+kidClientContextTimeout);
			try {
				if (prop!=null) {
					kidClientContextTimeout = (new Integer(prop)).intValue();
				}
			}
			catch (NumberFormatException n) {
				Logger.log(4, LOG_PREFIX+".initDirectKit()", ""+n.toString(), n);
			}

			prop = readStringProperty("KidStartSessionTimeout", ""+kidStartSessionTimeout);
			try {
				if(prop!= null) {
					kidStartSessionTimeout = (new Integer(prop)).intValue();
				}
			}
			catch (NumberFormatException ex) {
				Logger.log(4, LOG_PREFIX+".initDirectKit()",  ""+ex.toString(), ex);
			}

			prop = readStringProperty("isPlugged", "false");
			if(prop!= null) {
				// Only the exact lower-case string true, after trimming, sets plugged; True or yes
				// give false.
				plugged  = prop.equals("true")?true:false;
			}

			prop = readStringProperty("SystestTimerPeriod", ""+systestTimerPeriod);
			try {
				if(prop!= null) {
					systestTimerPeriod = (new Integer(prop)).intValue();
				}
			}
			catch (NumberFormatException ex) {
				Logger.log(4, LOG_PREFIX+".initDirectKit()",  ""+ex.toString(), ex);
			}

			//Key Manager
			prop = readStringProperty("DirectKitKeyRenewInterval", ""+keyRenewInterval);
			try {
				if(prop!= null) {
					// Parsed as a long because the 30-day default, 2592000000, exceeds the int
					// maximum of 2147483647.
					keyRenewInterval = (new Long(prop)).longValue();
				}
			}
			catch (NumberFormatException ex) {
				Logger.log(4, LOG_PREFIX+".initDirectKit()",  ""+ex.toString(), ex);
			}

			prop = readStringProperty("DirectKitKeyRenewTime", ""+keyRenewTime);
			try {
				if(prop!= null) {
					// Stored exactly as read, with no unit conversion.
					keyRenewTime = (new Integer(prop)).intValue();
				}
			}
			catch (NumberFormatException ex) {
				Logger.log(4, LOG_PREFIX+".initDirectKit()",  ""+ex.toString(), ex);
			}

			logLevel = readStringProperty("LogLevel", logLevel);
			// Applied only after every other setting has been read and logged.
			Logger.setLevel(logLevel);

			Logger.log(6, LOG_PREFIX+".initDirectKit()", "DirectKit started.");
			return true;
		}
		//Catch all
		catch (Exception ex) {
			// Reached mainly when readStringProperty throws for a missing required key, which
			// readStringPropertyLogged has already logged by name; the caught exception itself is
			// not logged here.
			Logger.log(3, LOG_PREFIX+".initDirectKit()", "There is a major configuration error, DirectKit will not work.");
			return false;
		}
	}





	//Read a property
	public static String readStringProperty(String param, String defaultValue) throws Exception {
		// Always echoes the resulting value; readStringPropertyLogged with false keeps a value out
		// of the log.
		return readStringPropertyLogged(param, defaultValue, true);
	}



	/**
	 * A missing key with a null default logs the key name and throws, which is how callers mark a
	 * key as required. A missing key with a default returns that default untrimmed. A present key
	 * is returned trimmed, so a key set to spaces yields "" rather than the default. The logging
	 * flag only controls the line that echoes the value; the missing-key message is logged either
	 * way.
	 */
	public static String readStringPropertyLogged(String param, String defaultValue, boolean logging) throws Exception {
		String value = null;
		String property = properties.getProperty(param);
		if      (property == null)
		{
			if (defaultValue == null)
			{
				Logger.log(4, LOG_PREFIX+".readString()", "The required property '"+param+"' is not assigned in configuration file.");
				throw new Exception("DirectKit property not set : "+param);
			}
			//manage the case we use the specified defaultValue
			else {
				value = defaultValue;
				if (logging==true) {
					Logger.log(6, LOG_PREFIX+".readString()", "Configuration " + param + "=" + value);
				}
			}
		}
		else
		{
			value = property.trim();
			if (logging==true) {
				Logger.log(6, LOG_PREFIX+".readString()", "Configuration " + param + "=" + value);
			}
		}

		return value;
	}




	/**
	 * isact true writes the six A_ keys into the shared properties and false writes the six D_
	 * keys; the whole object is then stored, so every key loaded at startup is written back as
	 * well. Any exception, such as a null configFilePath or a null field passed to
	 * writeStringProperty, is logged and gives false. Properties.store does not keep the original
	 * file's comments or key order and adds its own header and timestamp.
	 */
	public static boolean saveDirectLcaConfiguration(boolean isact) {

		FileOutputStream configFileOut = null;

		try {		 
			// Opening the stream empties the existing file before any property is written.
			configFileOut = new FileOutputStream(configFilePath);

			if (isact) {
				if (configFileOut==null) {
					Logger.log(3, LOG_PREFIX+".saveDirectLcaConfiguration()",  "Can't save DirectLcaCommunicationhandler Act Configuration , DIRECT_KIT_PROPERTIES_FILE="+configFilePath);
					throw new Exception("Cannot open output stream.");
				}

				//Save A_
				//----------------------------------------------------------
				writeStringProperty("A_DirectLcaConcurrentServerHost", actLcaServerHost);
				writeStringProperty("A_DirectLcaConcurrentServerPort", ""+actLcaServerPort);
				writeStringProperty("A_SecretKey", actSecretKey);
				writeStringProperty("A_DirectKitLastKeyUpdate", ""+actLastKeyUpdate);
				writeStringProperty("A_KeyMasterLogin", actKeyMasterLogin);
				writeStringProperty("A_KeyMasterPassword", actKeyMasterPassword);

				//-----------------------------------------------------------
				// Store the properties in the file.
				properties.store(configFileOut, "DirectKit Properties");
				Logger.log(6, LOG_PREFIX+".saveDirectLcaConfiguration()",  "Save DirectLcaCommunicationHandler Act Configuration was successful ");
			}
			else {
				if (configFileOut==null) {
					Logger.log(3, LOG_PREFIX+".saveDirectLcaConfiguration()",  "Can't save DirectLcaCommunicationhandler Duration Configuration , DIRECT_KIT_PROPERTIES_FILE="+configFilePath);
					throw new Exception("Cannot open output stream.");
				}

				//Save D_
				//----------------------------------------------------------
				writeStringProperty("D_DirectLcaConcurrentServerHost", durationLcaServerHost);
				writeStringProperty("D_DirectLcaConcurrentServerPort", ""+durationLcaServerPort);
				writeStringProperty("D_SecretKey", durationSecretKey);
				writeStringProperty("D_DirectKitLastKeyUpdate", ""+durationLastKeyUpdate);
				writeStringProperty("D_KeyMasterLogin", durationKeyMasterLogin);
				writeStringProperty("D_KeyMasterPassword", durationKeyMasterPassword);

				//-----------------------------------------------------------
				// Store the properties in the file.
				properties.store(configFileOut, "DirectKit Properties");
				Logger.log(6, LOG_PREFIX+".saveDirectLcaConfiguration()",  "Save DirectLcaCommunicationHandler Duration Configuration was successful ");
			}

			//Exit successfully
			return true;	    
		}
		//we catch all,so create an error, whatever it is !
		catch(Exception ex) {
			Logger.log(3, LOG_PREFIX+".saveDirectLcaConfiguration()",  ""+ex.toString(), ex);
			Logger.log(3, "Cannot save DirectLcaCommunicationHandler Configuration", "Please check file access permissions on file "+configFilePath);
		}
		finally {
			try {
				// Closed in finally so the file handle is released on both the success path and
				// the failure path.
				if (configFileOut != null) configFileOut.close();
			}
			catch(Exception ex) {
				Logger.log(3, LOG_PREFIX+".saveDirectLcaConfiguration()",  ""+ex.toString(), ex);
			}
		}


		//We only get here if properties were not saved
		return false;
	}





	/**
	 * initDirectKit calls this with directKit before it reads any property.
	 */
	public static void setContext(String context) {
		currentContext = context;

		ContextHolder.setContext(currentContext);
	}





	/**
	 * The value is trimmed before it is stored, so a null value throws a NullPointerException that
	 * propagates to the caller. setProperty returns the previous value, which tells a newly added
	 * key, logged as added, from a replaced one.
	 */
	public static void writeStringProperty(String param, String value) throws Exception {
		Object oldValue = null;
		oldValue = properties.setProperty(param, value.trim());

		if(oldValue == null)
		{
			Logger.log(4, LOG_PREFIX+".writeString()", "The property '"+param+"' has been added in configuration file.");
		}
		else
		{
			Logger.log(6, LOG_PREFIX+".writeString()", "Save configuration "+param);
		}
	}







}
