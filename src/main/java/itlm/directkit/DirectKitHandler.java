/*
 * Receives DirectKit calls by method name, routes each one through dispatch to a static DirectKit
 * method, and reports the outcome in one of two forms. execute, the XmlRpcHandler entry point,
 * first turns Integer, Double, Boolean and String parameters into strings, then returns the value
 * dispatch produced or throws an XmlRpcException whose code matches the caught exception.
 * analyseRequest passes its parameters straight to dispatch and returns text: either the value as
 * a string or "error" plus Constants.DELIMITER plus a numeric code. dispatch does not return the
 * value but writes it to the instance field result, which each entry point reads right after its
 * own call, so calls on one instance rely on running one at a time. When Constants.plugged is set,
 * a few method names can be made to fail on purpose through a properties file that dispatch reads.
 */
package itlm.directkit;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import itlm.logging.Logger;
import itlm.util.ValueConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * Class managing requests for DirectKit.
 */
public class DirectKitHandler implements XmlRpcHandler {
	
	/**
	 * Result of a DirectKit's method.
	 */
	private Object result;
	
	/**
	 * Response (null if error).
	 */
	private String response = null;
	
	/**
	 * Sets <code>result</code> to <code>null</code>.
	 */
	public DirectKitHandler() {
		// dispatch clears result again at the start of every call, so this starting value only
		// matters before the first dispatch on this instance.
		result = null;
	}
	
	/**
	 * Analyses any type of request.
	 * Converts the request's parameters.
	 * A parameter for method is a String, whatever the type of the argument is.
	 * Returns the response to the request with the value of the class private
	 * attribute <code>response</code>.
	 * If error, returns an error string made of "error", the delimiter and the error code.
	 * @param method Method name for analyse.
	 * @param params Parameters.
	 * @return Response to the request, or an error string.
	 */
	public String analyseRequest(String method, Vector params){
		// Trimming here means spaces around the XML-RPC method name do not change which dispatch
		// branch runs; dispatch trims once more, so both entry points see the same name.
		method = method.trim();  
		// Every incoming call is logged with its name and raw parameter list before any work is
		// done, which keeps a trace even when dispatch later throws.
		Logger.log(7, this + ".analyseRequestLca()", "message=" + method + " " + params.toString());
		try {
			// On this branch result receives the text "error 1040" but response is left as it was,
			// so the null check after the try decides what is returned.
			if (method == null)
			{// Check the method
				result = "error 1040";
				Logger.log(4, this + ".analyseRequestLca(" + method + " "+ params.toString() + ")", "error = " + ErrorCodes.messages.get("1040"));
			}
			else {
				// Parameters go to dispatch as given, without the conversion execute performs, and
				// dispatch casts each one it reads to String. Its checked exceptions are handled
				// by the catch blocks below, each turning one exception type into an error string.
				dispatch(method, params);
				// The value dispatch left in result is rendered as text by type: Integer 0 becomes
				// "0", Boolean true becomes "true", Double 12.5 becomes "12.5", and a String is
				// used as is. A value of any other type matches none of these branches and leaves
				// response unchanged.
				if (result instanceof Integer){
					response = ((Integer)result).toString();
				} else if (result instanceof Double) {
					response = ((Double)result).toString();
				} else if (result instanceof Boolean) {
					response = ((Boolean)result).toString();
				} else if (result instanceof String) {
					response = (String)result;
				} else if (result == null) {
					// A null result, from an unknown method name or a DirectKit call that returned
					// null, gives a null response, which the check after the try turns into the
					// 1100 error string.
					response = null;
				}
				// Only when Constants.plugged is true is a response that is exactly the decimal
				// text of 1030 or 1100 rewritten into error form, for example "1030" becomes
				// "error" + DELIMITER + "1030". With plugged false, these numbers reach the caller
				// as ordinary values.
				if (Constants.plugged && response != null) {
					if (response.equals(Integer.toString(1030))){
						response = "error"+Constants.DELIMITER+1030;
						Logger.log(4, this + ".analyseRequestLca(" + method + " "+ params.toString() + ")", "error = " + ErrorCodes.messages.get("1030"));
					}
					// The two checks run in turn, but once the first one has rewritten the
					// response it no longer equals "1100", so at most one rewrite applies to any
					// response.
					if (response.equals(Integer.toString(1100))){
						response = "error"+Constants.DELIMITER+1100;
						Logger.log(4, this + ".analyseRequestLca(" + method + " "+ params.toString() + ")", "error = " + ErrorCodes.messages.get("1100"));
					}
				}
			}
		} catch (NoSuchProfilException e) {
			// Each catch pairs one exception type with one code, the same pairs execute uses for
			// its XmlRpcException codes; here NoSuchProfilException gives "error" + DELIMITER +
			// "1120". Runtime exceptions such as ClassCastException are not listed and leave this
			// method uncaught.
			response = "error"+Constants.DELIMITER+1120;
			Logger.log(4, this + ".analyseRequestLca()", "error = " + ErrorCodes.messages.get("1120"));
		} catch (NoSuchContextException e) {
			response = "error"+Constants.DELIMITER+1170;
			Logger.log(4, this + ".analyseRequestLca()", "error = " + ErrorCodes.messages.get("1170"));
		} catch (NoSuchAuthorisationRequestException e) {
			response = "error"+Constants.DELIMITER+1050;
			Logger.log(4, this + ".analyseRequestLca()", "error = " + ErrorCodes.messages.get("1050"));
		} catch (NoSuchSubscriptionRequestException e) {
			response = "error"+Constants.DELIMITER+1190;
			Logger.log(4, this + ".analyseRequestLca()", "error = " + ErrorCodes.messages.get("1190"));
		} catch (ServiceNotAvailableException e) {
			response = "error"+Constants.DELIMITER+1010;
			Logger.log(4, this + ".analyseRequestLca()", "error = " + ErrorCodes.messages.get("1010"));
		} catch (InvalidParameterException e) {
			response = "error"+Constants.DELIMITER+1150;
			Logger.log(4, this + ".analyseRequestLca()", "error = " + ErrorCodes.messages.get("1150"));
		} catch (NullParameterException e) {
			response = "error"+Constants.DELIMITER+1020;
			Logger.log(4, this + ".analyseRequestLca()", "error = " + ErrorCodes.messages.get("1020"));
		} catch (InvalidStoreIdException e) {
			response = "error"+Constants.DELIMITER+1060;
			Logger.log(4, this + ".analyseRequestLca()", "error = " + ErrorCodes.messages.get("1060"));
		} catch (InvalidSessionTrackingIdException e) {
			response = "error"+Constants.DELIMITER+1070;
			Logger.log(4, this + ".analyseRequestLca()", "error = " + ErrorCodes.messages.get("1070"));
		} catch (NoSuchDebitRequestReferenceException e) {
			response = "error"+Constants.DELIMITER+1080;
			Logger.log(4, this + ".analyseRequestLca()", "error = " + ErrorCodes.messages.get("1080"));
		} catch (InvalidInvoiceException e) {
			response = "error"+Constants.DELIMITER+1090;
			Logger.log(4, this + ".analyseRequestLca()", "error = " + ErrorCodes.messages.get("1090"));
		}catch (InterruptedException e) {
			// The interruption is reported like any other failure, through its own code, and the
			// method still returns a string to the caller.
			response = "error"+Constants.DELIMITER+1140;
			Logger.log(4, this + ".analyseRequestLca()", "error = " + ErrorCodes.messages.get("1140"));
		} catch (RequestAlreadyCalledException e) {
			response = "error"+Constants.DELIMITER+1180;
			Logger.log(4, this + ".analyseRequestLca()", "error = " + ErrorCodes.messages.get("1180"));
		}
		// This last step guarantees that a null response never leaves the method: any path that
		// ends with no text, including the null-name branch above, returns the 1100 error string
		// instead.
		if (response == null) {
			response = "error"+Constants.DELIMITER+1100;
			Logger.log(4, this + ".analyseRequestLca(" + method + " "+ params.toString() + ")", "error = " + ErrorCodes.messages.get("1100"));
		}
		// The return value is either the value's text or a string starting with "error" followed
		// by the delimiter and a code; only the prefix tells the two forms apart.
		return response;
	}
	
	/**
	 * Throws an error according to the number given. 
	 * @param errorNumber Number of the error.
	 * @throws ServiceNotAvailableException
	 * @throws NullParameterException
	 * @throws InvalidParameterException
	 * @throws NoSuchContextException
	 * @throws RequestAlreadyCalledException
	 */
	private int throwStubError(String errorNumber) throws ServiceNotAvailableException, NullParameterException, InvalidParameterException, NoSuchContextException, RequestAlreadyCalledException 
	{
		// The configured text is parsed as a decimal int, and the method always throws, so its int
		// return type is never produced. For example "1020" raises NullParameterException, "1999"
		// falls to the default InvalidParameterException, and "abc" fails to parse and is logged
		// before being turned into InvalidParameterException with the text in its message.
		try{
			// Parsing follows Integer.parseInt rules, so a value with a trailing space in the
			// properties file, such as "1010 ", is not a number and takes the
			// NumberFormatException path.
			switch(new Integer(errorNumber).intValue())
			{
			case 1010:
				throw new ServiceNotAvailableException();
			case 1020:
				throw new NullParameterException();
			case 1150:
				throw new InvalidParameterException();
			case 1170:
				throw new NoSuchContextException();
			case 1180:
				throw new RequestAlreadyCalledException();
			// Only the five listed numbers keep their own exception type; any other configured
			// number surfaces to the entry points as code 1150, the same code an invalid parameter
			// produces.
			default:
				throw new InvalidParameterException();
			}
		} catch(NumberFormatException e) {
			// The log here uses the same level as dispatch's parameter errors, and the rethrown
			// InvalidParameterException is mapped to code 1150 by both entry points.
			Logger.log(7, this + ".errorFillerPlug()", "Invalid number parameter in the " +
					"bouchon.propertie file, error : " + errorNumber + ErrorCodes.messages.get("1150"));
			throw new InvalidParameterException("Invalid number parameter " +
			"in the bouchon.propertie file, Number = " + errorNumber);
		}
	}
	
	/**
	 * Executes any type of request.
	 * Converts the request's parameters.
	 * Returns the response to the request. If error, throws an XmlRpcException.
	 * @param method The request that has to be executed. 
	 * @param params Parameters for the request.
	 * @return Response received.
	 * @throws Exception XmlRpcException
	 */
	public Object execute(String method, Vector params) throws Exception {
		// The untrimmed name is kept only for the log written when dispatch leaves result null, so
		// that entry shows the name exactly as it was received.
		String rawMethod = method;
		method= method.trim();  
		// Initial capacity 10 growing by 2; only the converted string forms are stored here, and
		// this list rather than params is what dispatch receives.
		Vector parameters = new Vector(10, 2);
		Logger.log(7, this + ".execute()", "message=" + method + " " + params.toString());
		// A null name ends the call with a plain Exception carrying code 1040 and its message, not
		// with an XmlRpcException like the failures below.
		if (method == null)// Check the method
		{
			Logger.log(4, this + ".execute(" + method + " "+ params.toString() + ")", "error = " + ErrorCodes.messages.get("1040"));
			throw new Exception("error 1040 : " + ErrorCodes.messages.get("1040"));
		}
		// converts the request's parameters.
		for (int i=0; i<params.size(); i++) {
			// Integer 42 becomes "42", Double 1.5 becomes "1.5", Boolean false becomes "false",
			// and strings are kept. An element of any other type is skipped, which moves every
			// later argument down one index, so dispatch may read the wrong value at a position or
			// run out of elements and report an invalid parameter.
			Object oParam = params.get(i);
			if (oParam instanceof Integer) {
				parameters.add(((Integer)oParam).toString());
			} else if (oParam instanceof Double) {
				parameters.add(((Double)oParam).toString());
			} else if (oParam instanceof Boolean) {
				parameters.add(((Boolean)oParam).toString());
			} else if (oParam instanceof String) {
				parameters.add(oParam);
			}
		}
		// Each checked exception from dispatch is logged and rethrown as an XmlRpcException whose
		// numeric code is the same one analyseRequest would put in its error string, with the
		// exception's toString as the message.
		try {
			dispatch(method, parameters);
		} catch (NoSuchProfilException e) {
			Logger.log(4, this + ".execute()", "error = " + ErrorCodes.messages.get("1120"));
			// For example, NoSuchProfilException reaches the XML-RPC client as fault code 1120.
			throw new XmlRpcException(1120, e.toString());
		} catch (NoSuchContextException e) {
			Logger.log(4, this + ".execute()", "error = " + ErrorCodes.messages.get("1170"));
			throw new XmlRpcException(1170, e.toString());
		} catch (NoSuchAuthorisationRequestException e) {
			Logger.log(4, this + ".execute()", "error = " + ErrorCodes.messages.get("1050"));
			throw new XmlRpcException(1050, e.toString());
		} catch (NoSuchSubscriptionRequestException e) {
			Logger.log(4, this + ".execute()", "error = " + ErrorCodes.messages.get("1190"));
			throw new XmlRpcException(1190, e.toString());
		} catch (ServiceNotAvailableException e) {
			Logger.log(4, this + ".execute()", "error = " + ErrorCodes.messages.get("1010"));
			// For example, ServiceNotAvailableException, also one of the errors throwStubError can
			// raise for number 1010, reaches the client as fault code 1010.
			throw new XmlRpcException(1010, e.toString());
		} catch (InvalidParameterException e) {
			Logger.log(4, this + ".execute()", "error = " + ErrorCodes.messages.get("1150"));
			// Parameter problems found inside dispatch (a short list, a non-numeric number) and
			// unknown stub numbers all end here as code 1150.
			throw new XmlRpcException(1150, e.toString());
		} catch (NullParameterException e) {
			Logger.log(4, this + ".execute()", "error = " + ErrorCodes.messages.get("1020"));
			throw new XmlRpcException(1020, e.toString());
		} catch (InvalidStoreIdException e) {
			Logger.log(4, this + ".execute()", "error = " + ErrorCodes.messages.get("1060"));
			throw new XmlRpcException(1060, e.toString());
		} catch (InvalidSessionTrackingIdException e) {
			Logger.log(4, this + ".execute()", "error = " + ErrorCodes.messages.get("1070"));
			throw new XmlRpcException(1070, e.toString());
		} catch (NoSuchDebitRequestReferenceException e) {
			Logger.log(4, this + ".execute()", "error = " + ErrorCodes.messages.get("1080"));
			throw new XmlRpcException(1080, e.toString());
		} catch (InvalidInvoiceException e) {
			Logger.log(4, this + ".execute()", "error = " + ErrorCodes.messages.get("1090"));
			throw new XmlRpcException(1090, e.toString());
		} catch (InterruptedException e) {
			Logger.log(4, this + ".execute()", "error = " + ErrorCodes.messages.get("1140"));
			throw new XmlRpcException(1140, e.toString());
		} catch (RequestAlreadyCalledException e) {
			Logger.log(4, this + ".execute()", "error = " + ErrorCodes.messages.get("1180"));
			throw new XmlRpcException(1180, e.toString());
		} 
		//The result is null	
		if (result == null) {
			// returns the string "null" instead of a null object.
			result = "null";
			// Unlike analyseRequest, which answers with the 1100 error string, this path still
			// succeeds and returns the text "null", but logs the case with code 1100 and the name
			// as received.
			Logger.log(4, this + ".execute(" + rawMethod + " "+ params.toString() + ")", "error = " + ErrorCodes.messages.get("1100"));
		}
		// The value is returned as dispatch stored it: an Integer, a Boolean, a String, or
		// whatever object the DirectKit call returned.
		return result;
	}
	
	/**
	 * Calls the right method according to <code>method</code>.
	 * @param method Request to execute.
	 * @param parameters <code>Vector</code> of <code>String</code>.
	 * @throws NoSuchProfilException
	 * @throws NoSuchContextException
	 * @throws NoSuchAuthorisationRequestException
	 * @throws ServiceNotAvailableException
	 * @throws InvalidParameterException
	 * @throws NullParameterException
	 * @throws InvalidStoreIdException
	 * @throws InvalidSessionTrackingIdException
	 * @throws NoSuchDebitRequestReferenceException
	 * @throws InvalidInvoiceException
	 * @throws InterruptedException
	 * @throws RequestAlreadyCalledException
	 * @throws NoSuchSubscriptionRequestException 
	 * @return Always -1; the response is stored in <code>result</code>.
	 */	
	private int dispatch(String method, Vector parameters)
	throws NoSuchProfilException, NoSuchContextException, NoSuchAuthorisationRequestException, ServiceNotAvailableException,
	InvalidParameterException, NullParameterException, InvalidStoreIdException, InvalidSessionTrackingIdException,
	NoSuchDebitRequestReferenceException, InvalidInvoiceException, InterruptedException, RequestAlreadyCalledException, NoSuchSubscriptionRequestException
	{
		// Trimming again means a direct call with a padded name still matches the method-name
		// constants below.
		method = method.trim();
		// Clearing result first means an unknown name, or a branch that throws before assigning,
		// never leaves the previous call's value for the caller to read.
		result = null;
		Logger.log(7, this + ".switchMethod()", "message=" + method + " " + parameters.toString());
		// Every branch reads arguments by fixed index with a String cast; a list that is too short
		// makes Vector.get throw ArrayIndexOutOfBoundsException, which the catch at the end turns
		// into InvalidParameterException. Arguments beyond the ones a branch reads are ignored.
		// Names are matched with compareTo == 0 or equals, which agree for strings.
		try
		{
			// Method getAuthenticationUrl
			if (method.compareTo(Constants.GET_AUTHENTICATION_URL_METHOD) == 0)
			{
				// Three positional arguments are passed unchanged in the order received, and
				// DirectKit's return value becomes result.
				result = DirectKit.getAuthenticationUrl((String)parameters.get(0), (String)parameters.get(1), (String)parameters.get(2));
			}
			// Method getAuthenticationUrlEnhancedProfil
			else if (method.compareTo(Constants.GET_AUTHENTICATION_URL_ENHANCED_PROFIL_METHOD) == 0)
			{
				result = DirectKit.getAuthenticationUrlEnhancedProfil((String)parameters.get(0), (String)parameters.get(1), (String)parameters.get(2));
			}
			// Method getAuthenticationUrlWLP
			else if (method.compareTo(Constants.GET_AUTHENTICATION_URL_WLP_METHOD) == 0)
			{
				// The WLP variants read five arguments, indexes 0 to 4, whereas the plain and TGP
				// forms read three.
				result = DirectKit.getAuthenticationUrlWLP((String)parameters.get(0), (String)parameters.get(1), (String)parameters.get(2), (String)parameters.get(3), (String)parameters.get(4));
			}
			// Method getAuthenticationUrlTGP
			else if (method.compareTo(Constants.GET_AUTHENTICATION_URL_TGP_METHOD) == 0)
			{
				result = DirectKit.getAuthenticationUrlTGP((String)parameters.get(0), (String)parameters.get(1), (String)parameters.get(2));
			}
			// Method getAuthenticationUrlEnhancedProfilWLP
			else if (method.compareTo(Constants.GET_AUTHENTICATION_URL_ENHANCED_PROFIL_WLP_METHOD) == 0)
			{
				result = DirectKit.getAuthenticationUrlEnhancedProfilWLP((String)parameters.get(0), (String)parameters.get(1), (String)parameters.get(2), (String)parameters.get(3), (String)parameters.get(4));
			}
			// Method getAuthenticationUrlEnhancedProfilTGP
			else if (method.compareTo(Constants.GET_AUTHENTICATION_URL_ENHANCED_PROFIL_TGP_METHOD) == 0)
			{
				result = DirectKit.getAuthenticationUrlEnhancedProfilTGP((String)parameters.get(0), (String)parameters.get(1), (String)parameters.get(2));
			}
			// Method getAuthenticationUrlForMerchant
			else if (method.compareTo(Constants.GET_AUTHENTICATION_URL_FOR_MERCHANT_METHOD) == 0)
			{
				// This form reads only two arguments; a third one, if sent, is ignored.
				result = DirectKit.getAuthenticationUrlForMerchant((String)parameters.get(0), (String)parameters.get(1));
			}
			// Method getAuthorisationUrl
			else if (method.compareTo(Constants.GET_AUTHORISATION_URL_METHOD) == 0 ||
					method.compareTo(Constants.GET_AUTHORISATION_URL_WITH_DELIVERY_ADDRESS_METHOD) == 0)
			{
				// The plain and delivery-address method names share this branch, and the DirectKit
				// call chosen depends on the argument count and address1, not on the name: the
				// delivery-address name called with six arguments still ends in
				// getAuthorisationUrl.
				String storeId = (String)parameters.get(0);
				String clientId = (String)parameters.get(1);
				String amount = (String)parameters.get(2);
				String currencyIsoCode = (String)parameters.get(3);
				String specialBillingType = (String)parameters.get(4);
				String returnUrl = (String)parameters.get(5);
				String address1 = null;
				String address2 = null;
				String postalCode = null;
				String city = null;
				String countryCode = null;
				// Only a count of exactly 11 reads the five address fields at indexes 6 to 10; a
				// call with 8 or 10 arguments leaves them all null. Each field sent as the text
				// "null" is turned into a real null.
				if (parameters.size() == 11) 
				{
					address1 = (String)parameters.get(6);
					if (address1.equals("null")) {
						address1 = null;
					}
					address2 = (String)parameters.get(7);
					if (address2.equals("null")) {
						address2 = null;
					}
					postalCode = (String)parameters.get(8);
					if (postalCode.equals("null")) {
						postalCode = null;
					}
					city = (String)parameters.get(9);
					if (city.equals("null")) {
						city = null;
					}
					countryCode = (String)parameters.get(10);
					if (countryCode.equals("null")) {
						countryCode = null;
					}
				}
				// A literal "null" string for address1 turns it back to null, so an
				// 11-argument call with "null" there still goes to the plain form.
				if (address1 != null)
				{	
					// The amount arrives as text and is passed through ValueConverter.convert
					// before either DirectKit call.
					result = DirectKit.getAuthorisationUrlWithDeliveryAddress( storeId , clientId , ValueConverter.convert(amount) , currencyIsoCode , specialBillingType , returnUrl , address1 , address2 , postalCode , city , countryCode) ;
				}
				else
				{
					result = DirectKit.getAuthorisationUrl(storeId , clientId , ValueConverter.convert(amount) , currencyIsoCode , specialBillingType , returnUrl );
				}
			}
			//Method getAuthorisationUrlWithOrderNumber
			else if (method.compareTo(Constants.GET_AUTHORISATION_URL_WITH_ORDER_NUMBER_METHOD) == 0 ||
					method.compareTo(Constants.GET_AUTHORISATION_URL_WITH_ORDER_NUMBER_WDA_METHOD) == 0)
			{
				// Same scheme as the branch above, with the order number at index 6 and the
				// delivery fields moved one place later.
				String storeId = (String)parameters.get(0);
				String clientId = (String)parameters.get(1);
				String amount = (String)parameters.get(2);
				String currencyIsoCode = (String)parameters.get(3);
				String specialBillingType = (String)parameters.get(4);
				String returnUrl = (String)parameters.get(5);
				String orderNumber = (String)parameters.get(6);
				String address1 = null;
				String address2 = null;
				String postalCode = null;
				String city = null;
				String countryCode = null;
				// Only exactly 12 arguments read the delivery fields at indexes 7 to 11; any count
				// from 7 to 11 leaves them null and leads to the call without address.
				if (parameters.size() == 12)
				{
					address1 = (String)parameters.get(7);
					if (address1.equals("null")) {
						address1 = null;
					}
					address2 = (String)parameters.get(8);
					if (address2.equals("null")) {
						address2 = null;
					}
					postalCode = (String)parameters.get(9);
					if (postalCode.equals("null")) {
						postalCode = null;
					}
					city = (String)parameters.get(10);
					if (city.equals("null")) {
						city = null;
					}
					countryCode = (String)parameters.get(11);
					if (countryCode.equals("null")) {
						countryCode = null;
					}
				}
				// The choice hangs on address1 alone: sending "null" for it drops all delivery
				// fields even if they were filled.
				if (address1 != null)
				{	
					result = DirectKit.getAuthorisationUrlWithOrderNumberWDA ( storeId , clientId , ValueConverter.convert(amount) , currencyIsoCode , specialBillingType , returnUrl , orderNumber , address1 , address2 , postalCode , city , countryCode) ;
				}
				else
				{
					result = DirectKit.getAuthorisationUrlWithOrderNumber(storeId , clientId , ValueConverter.convert(amount) , currencyIsoCode , specialBillingType , returnUrl , orderNumber );
				}
			}
			//Method isAuthorised
			else if (method.compareTo(Constants.IS_AUTHORISED_METHOD) == 0)
			{
				String storeId = (String)parameters.get(0);
				String sessionTrackingId = (String)parameters.get(1);
				String urlRedirect = null;
				// The redirect URL is optional; a missing third argument is caught here so a
				// two-argument call still works with a null URL.
				try {
					urlRedirect = (String)parameters.get(2);
				}catch (Exception e) {
					urlRedirect = null;
				}
				// Boxing to Boolean makes analyseRequest answer "true" or "false" and lets execute
				// return a boolean value.
				result = new Boolean(DirectKit.isAuthorised(storeId, sessionTrackingId, urlRedirect));
			}
			//Method getAuthorisationReference
			else if (method.compareTo(Constants.GET_AUTHORISATION_REFERENCE_METHOD) == 0)
			{
				result = DirectKit.getAuthorisationReference((String)parameters.get(0),
						(String)parameters.get(1),
						(String)parameters.get(2));
			}
			//Method getAuthorisationError
			else if (method.compareTo(Constants.GET_AUTHORISATION_ERROR_METHOD) == 0)
			{
				String storeId = (String)parameters.get(0);
				String sessionTrackingId = (String)parameters.get(1);
				// If the third argument is missing, the request is repeated with an empty string
				// as the redirect URL, not with null as in isAuthorised.
				String urlRedirect;
				try{
					urlRedirect = (String)parameters.get(2);
					result = new Integer(DirectKit.getAuthorisationError(
							storeId, sessionTrackingId, urlRedirect));
				} catch	(ArrayIndexOutOfBoundsException e){
					result = new Integer(DirectKit.getAuthorisationError(
							storeId, sessionTrackingId, ""));
				}
			}
			else if (method.equals(Constants.GET_ORDER_NUMBER_METHOD))
			{
				// Two positional arguments; the returned value is stored unchanged.
				result = DirectKit.getOrderNumber((String)parameters.get(0), (String)parameters.get(1));
			}
			else if (method.compareTo(Constants.GET_SUBSCRIPTION_URL_METHOD) == 0)
			{
				result = DirectKit.getSubscriptionUrl((String)parameters.get(0), 
						(String)parameters.get(1), 
						(String)parameters.get(2), 
						(String)parameters.get(3));
			}
			//Method waitForSubscriptionResponse
			else if (method.compareTo(Constants.WAIT_FOR_SUBSCRIPTION_RESPONSE_METHOD) == 0)
			{
				// The call's return value, if any, is not used; result is fixed at Integer 0, so
				// analyseRequest answers "0" once the wait returns without an exception.
				DirectKit.waitForSubscriptionResponse((String)parameters.get(0), 
						(String)parameters.get(1), 
						(String)parameters.get(2));
				result = new Integer(0);
			}
			//Method isSubscriptionAllowed
			else if (method.compareTo(Constants.IS_SUBSCRIPTION_ALLOWED_METHOD) == 0)
			{
				// As in isAuthorised, the third argument is optional: if it is absent, any
				// exception from reading it is caught and the URL stays null.
				String merchantId = (String)parameters.get(0);
				String sessionTrackingId = (String)parameters.get(1);
				String urlRedirect = null;
				try {
					urlRedirect = (String)parameters.get(2);
				}catch (Exception e) {
					urlRedirect = null;
				}
				result = new Boolean(DirectKit.isSubscriptionAllowed(merchantId, sessionTrackingId, urlRedirect));
			}
			//Method getSubscriptionError
			else if (method.compareTo(Constants.GET_SUBSCRIPTION_ERROR_METHOD) == 0)
			{
				String merchantId = (String)parameters.get(0);
				String sessionTrackingId = (String)parameters.get(1);
				String urlRedirect = null;
				try{
					urlRedirect = (String)parameters.get(2);
				} catch	(Exception e){
					urlRedirect = null;
				}
				// The error value is boxed as an Integer, so analyseRequest returns its decimal
				// text.
				result = new Integer(DirectKit.getSubscriptionError(merchantId, sessionTrackingId, urlRedirect));
			}
			//Method newInvoice
			else if (method.equals(Constants.NEW_INVOICE_METHOD) ||
					method.equals(Constants.NEW_INVOICE_WITH_DELIVERY_ADDRESS_METHOD)) {
				// Both invoice method names come here; exactly 7 arguments read the address at
				// indexes 2 to 6, any other count leaves it null.
				String storeId = (String)parameters.get(0);
				String authorisationRequestReference = (String)parameters.get(1);
				String addressL1 = null;
				String addressL2 = null;
				String zipCode = null;
				String city = null;
				String country = null;
				if (parameters.size() == 7) {
					addressL1 = (String)parameters.get(2);
					if (addressL1.equals("null")) {
						addressL1 = null;
					}
					addressL2 = (String)parameters.get(3);
					if (addressL2.equals("null")) {
						addressL2 = null;
					}
					zipCode = (String)parameters.get(4);
					if (zipCode.equals("null")) {
						zipCode = null;
					}
					city = (String)parameters.get(5);
					if (city.equals("null")) {
						city = null;
					}
					country = (String)parameters.get(6);
					if (country.equals("null")) {
						country = null;
					}
				}
				// An addressL1 of "null" sends the request down the plain invoice path even when
				// the other address fields are set.
				if (addressL1 != null) {
					result = DirectKit.newInvoiceWithDeliveryAddress(storeId, authorisationRequestReference,
							addressL1, addressL2, zipCode, 
							city, country);
				} else {
					result = DirectKit.newInvoice(storeId, authorisationRequestReference);
				}
			}
			//Method newInvoiceWithInvoiceNumber
			else if (method.equals(Constants.NEW_INVOICE_WITH_INVOICE_NUMBER_METHOD) ||
					method.equals(Constants.NEW_INVOICE_WITH_INVOICE_NUMBER_WDA_METHOD)) {
				// Same layout as newInvoice with the invoice number at index 2, so the address
				// moves to indexes 3 to 7 and is read only when there are exactly 8 arguments.
				String storeId = (String)parameters.get(0);
				String authorisationRequestReference = (String)parameters.get(1);
				String invoiceNumber = (String)parameters.get(2);
				String addressL1 = null;
				String addressL2 = null;
				String zipCode = null;
				String city = null;
				String country = null;
				if (parameters.size() == 8) {
					addressL1 = (String)parameters.get(3);
					if (addressL1.equals("null")) {
						addressL1 = null;
					}
					addressL2 = (String)parameters.get(4);
					if (addressL2.equals("null")) {
						addressL2 = null;
					}
					zipCode = (String)parameters.get(5);
					if (zipCode.equals("null")) {
						zipCode = null;
					}
					city = (String)parameters.get(6);
					if (city.equals("null")) {
						city = null;
					}
					country = (String)parameters.get(7);
					if (country.equals("null")) {
						country = null;
					}
				}
				// As in newInvoice, a missing or "null" addressL1 sends the call to the form
				// without address, whatever the other address fields hold.
				if (addressL1 != null) {
					result = DirectKit.newInvoiceWithInvoiceNumberWDA(storeId, authorisationRequestReference,
							invoiceNumber, addressL1,
							addressL2, zipCode, city,
							country);
				} else {
					result = DirectKit.newInvoiceWithInvoiceNumber(storeId, authorisationRequestReference,
							invoiceNumber);
				}
			}
			//Method addInvoiceItem
			else if (method.equals(Constants.ADD_INVOICE_ITEM_METHOD) ||
					method.equals(Constants.ADD_INVOICE_ITEM_WITH_EXTENDED_PARAMETERS_METHOD)) {
				// Both item method names reach the extended DirectKit call. Ten arguments are
				// required; exactly 12 add allocationCode and itemCode at indexes 10 and 11, while
				// 11 arguments leave both null.
				String globalRef = (String)parameters.get(0);
				String invoiceId =  (String)parameters.get(1);
				String noVatItemNumber = (String)parameters.get(2);
				String noVatItemDescription = (String)parameters.get(3);
				String noVatOneItemAmount = (String)parameters.get(4);
				String quantity = (String)parameters.get(5);
				String noVatAmount = (String)parameters.get(6);
				String itemType = (String)parameters.get(7);
				// The four amount and rate fields are passed through ValueConverter.convert in the
				// call below, like the amounts in the authorisation branches.
				String vatRate = (String)parameters.get(8);
				String vatAmount = (String)parameters.get(9);
				String allocationCode = null;
				String itemCode = null;
				if (parameters.size() == 12) {
					allocationCode = (String)parameters.get(10);
					if (allocationCode.equals("null")) {
						allocationCode = null;
					}
					itemCode = (String)parameters.get(11);
					if (itemCode.equals("null"))  {
						itemCode = null;
					}
				}
				// Item number and quantity go through Integer.parseInt: a non-numeric string is an
				// invalid parameter.
				result = new Integer(DirectKit.addInvoiceItemWithExtendedParameters(globalRef,
						invoiceId,
						Integer.parseInt(noVatItemNumber),
						noVatItemDescription,
						ValueConverter.convert(noVatOneItemAmount),
						Integer.parseInt(quantity),
						ValueConverter.convert(noVatAmount),
						itemType,
						ValueConverter.convert(vatRate),
						ValueConverter.convert(vatAmount),
						allocationCode,
						itemCode));
			}
			//Method settleInvoice
			else if (method.equals(Constants.SETTLE_INVOICE_METHOD)) {
				// Nine arguments are required; if the shipper name at index 8 is missing,
				// Vector.get throws and the call fails as an invalid parameter.
				String storeId = (String)parameters.get(0);
				String invoiceId =  (String)parameters.get(1);
				String goodsTotalNoVATAmount = (String)parameters.get(2);
				String goodsTotalVATAmount = (String)parameters.get(3);
				String invoiceTotalAmount = (String)parameters.get(4);
				String shippingNoVATAmount = (String)parameters.get(5);
				String shippingVATAmount = (String)parameters.get(6);
				String shippingVATRate = (String)parameters.get(7);
				String shipperName = (String) parameters.get(8);
				// The client sends the text "null" when it has no shipper name; it is
				// mapped back to a real null before the call.
				if (shipperName.equals("null")) {
					shipperName = null;
				}
				// All six amounts and the rate are converted with ValueConverter.convert; the
				// DirectKit int result is boxed so it is returned as a number.
				result = new Integer(DirectKit.settleInvoice(storeId,
						invoiceId,
						ValueConverter.convert(goodsTotalNoVATAmount),
						ValueConverter.convert(goodsTotalVATAmount),
						ValueConverter.convert(invoiceTotalAmount),
						ValueConverter.convert(shippingNoVATAmount),
						ValueConverter.convert(shippingVATAmount),
						ValueConverter.convert(shippingVATRate),
						shipperName));
			}
			// Method cancelAuthorization
			else if (method.equals(Constants.CANCEL_AUTHORIZATION_METHOD)) {
				String globalRef = (String)parameters.get(0);
				String authorizationRequestReference = (String)parameters.get(1);
				// DirectKit's cancelAuthorisation receives the store reference and the request
				// reference in that order; its int result is boxed.
				result = new Integer(DirectKit.cancelAuthorisation(globalRef, authorizationRequestReference));
			}
			// Method getInvoiceNumber
			else if (method.equals(Constants.GET_INVOICE_NUMBER_METHOD)) {
				result = DirectKit.getInvoiceNumber((String)parameters.get(0), (String)parameters.get(1));
			}
			//Method renewSecretKey
			else if (method.equals(Constants.RENEW_SECRET_KEY_METHOD)) {
				String clientId = (String)parameters.get(0);
				// Only the first argument is read, and the int result is boxed as an Integer.
				result = new Integer(DirectKit.renewSecretKey(clientId));
			}                
			//Method waitForAuthorisationResponse
			else if (method.equals(Constants.WAIT_FOR_AUTHORISATION_RESPONSE_METHOD)) {
				DirectKit.waitForAuthorisationResponse((String)parameters.get(0), (String)parameters.get(1), (String)parameters.get(2));
				// As with waitForSubscriptionResponse, completing without an exception is reported
				// as Integer 0.
				result = new Integer(0);
			}
			// BEGIN BOUCHON
			//Method newId
			else if (method.compareTo("newId")==0) {
				// When Constants.plugged is true, each of the six branches from here on reads
				// bouchon.properties in the user's home directory on every call and looks up a key
				// formed from the method name plus "Error", here newIdError. A non-empty value
				// makes throwStubError raise the configured exception before DirectKit is reached;
				// an absent key or an empty value lets the real call go ahead.
				if (Constants.plugged){
					Properties monFlux = new Properties();
					// try-with-resources closes the stream once the file is loaded, and also when
					// throwStubError throws from inside the block.
					try (FileInputStream in = new FileInputStream( System.getProperty("user.home")+File.separator+"bouchon.properties")) {
						monFlux.load(in);
						String errorNbAgain = monFlux.getProperty("newIdError");
						if (errorNbAgain != null && !errorNbAgain.equals("")) {
							throwStubError(errorNbAgain);
							return -1;
						}
					} catch (IOException e) {
						Logger.log(3, this + ".switchMethod()", e.toString(), e);
					}
				}
				result = DirectKit.newId();
			}
			//Method getInitUrl
			else if (method.compareTo("getInitUrl") == 0) {
				if (Constants.plugged){
					Properties monFlux = new Properties();
					try (FileInputStream in = new FileInputStream( System.getProperty("user.home") + File.separator
								+ "bouchon.properties")) {
						monFlux.load(in);
						String errorNbAgain = monFlux.getProperty("getInitUrlError");
						if (errorNbAgain != null && !errorNbAgain.equals("")) {
							throwStubError(errorNbAgain);
							return -1;
						}
					} catch (IOException e) {
						Logger.log(3, this + ".switchMethod()", e.toString(), e);
					}
				}
				// Seven arguments are required. Only errorUrl and endUrl treat the text "null" as
				// a real null; defaultUrl is passed exactly as received.
				String merchantId = (String)parameters.get(0);
				String id = (String)parameters.get(1);
				String serviceCode = (String)parameters.get(2);
				String serviceName = (String)parameters.get(3);
				String defaultUrl = (String)parameters.get(4);
				String errorUrl;
				String endUrl;
				errorUrl = (String)parameters.get(5);
				endUrl = (String)parameters.get(6);
				
				
				if (errorUrl.equals("null")) {
					errorUrl = null;
				}
				
				if (endUrl.equals("null")) {
					endUrl = null;
				}
				
				result = DirectKit.getInitUrl(merchantId ,  id , 
						serviceCode ,  serviceName ,defaultUrl , errorUrl, endUrl);
			}
			//Method getKey
			else if (method.compareTo("getKey")==0) {				
				if (Constants.plugged){
					Properties monFlux = new Properties();
					try (FileInputStream in = new FileInputStream( System.getProperty("user.home")+File.separator+"bouchon.properties")) {
						monFlux.load(in);
						String errorNbAgain = monFlux.getProperty("getKeyError");
						if (errorNbAgain != null && !errorNbAgain.equals("")) {
							throwStubError(errorNbAgain);
							return -1;
						}
					} catch (IOException e) {
						Logger.log(3, this + ".switchMethod()", e.toString(), e);
					}
				}
				// Only the first argument is read; DirectKit's return value is stored unchanged.
				result = DirectKit.getKey((String)parameters.get(0));
			}
			//Method checkSession
			else if (method.compareTo("checkSession")==0) {	
				if (Constants.plugged){
					Properties monFlux = new Properties();
					try (FileInputStream in = new FileInputStream( System.getProperty("user.home")+File.separator+"bouchon.properties")) {
						monFlux.load(in);
						String errorNbAgain = monFlux.getProperty("checkSessionError");
						if (errorNbAgain != null && !errorNbAgain.equals("")) {
							throwStubError(errorNbAgain);
							return -1;
						}
					} catch (IOException e) {
						Logger.log(3, this + ".switchMethod()", e.toString(), e);
					}
				}
				// Three arguments are read, and the int result is boxed as an Integer.
				result = new Integer(DirectKit.checkSession((String)parameters.get(0), (String)parameters.get(1),
						(String)parameters.get(2)));
			}
			//Method stop
			else if (method.compareTo("stop")==0) {
				if (Constants.plugged){
					Properties monFlux = new Properties();
					try (FileInputStream in = new FileInputStream( System.getProperty("user.home")+File.separator+"bouchon.properties")) {
						monFlux.load(in);
						String errorNbAgain = monFlux.getProperty("stopError");
						if (errorNbAgain != null && !errorNbAgain.equals("")) {
							throwStubError(errorNbAgain);
							return -1;
						}
					} catch (IOException e) {
						Logger.log(3, this + ".switchMethod()", e.toString(), e);
					}
				}
				// The call's result, if any, is not used; finishing without an exception is
				// reported as Integer 0.
				DirectKit.stop((String)parameters.get(0));
				result = new Integer(0);
			}
			// Method getInitUrlError
			else if (method.compareTo("getInitUrlError")==0) {
				if (Constants.plugged){
					Properties monFlux = new Properties();
					try (FileInputStream in = new FileInputStream( System.getProperty("user.home")+File.separator+"bouchon.properties")) {
						monFlux.load(in);
						// The key doubles the suffix because the method name itself already ends
						// in Error, following the name-plus-Error pattern of the branches above.
						String errorNbAgain = monFlux.getProperty("getInitUrlErrorError");
						if (errorNbAgain != null && !errorNbAgain.equals("")) {
							throwStubError(errorNbAgain);
							return -1;
						}
					} catch (IOException e) {
						Logger.log(3, this + ".switchMethod()", e.toString(), e);
					}
				}
				String monSessTrackId = (String)parameters.get(0);
				// The session tracking id is the only argument read; the int result is boxed.
				result = new Integer(DirectKit.getInitUrlError(monSessTrackId));
			}
			// END BOUCHON
			else {
				// Every name not matched above falls into this group, whose calls all take a
				// session id at index 0 and a request id at index 1. With no arguments both stay
				// null and the call still runs; with exactly one, get(1) throws and the call ends
				// as an invalid parameter.
				String sessionId = null;
				String authorisationRequestId = null;
				
				if (parameters.size() > 0) {
					sessionId = (String)parameters.get(0);
					authorisationRequestId = (String)parameters.get(1);
				}
				if (method.equals(Constants.GET_ERROR_DESCRIPTION_METHOD)) {
					// The third argument must be a decimal integer string; otherwise it is an
					// invalid parameter.
					result = DirectKit.getErrorDescription(sessionId, authorisationRequestId, Integer.parseInt((String)parameters.get(2)));
				} //Method isIdentified
				else if (method.equals(Constants.IS_IDENTIFIED_METHOD)) {
					// Boxed to Boolean so both entry points return a true or false value.
					result = new Boolean(DirectKit.isIdentified(sessionId, authorisationRequestId));
				}
				//Method waitForAuthenticationResponse
				else if (method.equals(Constants.WAIT_FOR_AUTHENTICATION_RESPONSE_METHOD)) {
					DirectKit.waitForAuthenticationResponse(sessionId, authorisationRequestId);
					// Finishing the wait without an exception is reported as Integer 0, like the
					// other wait calls.
					result = new Integer(0);
				}
				//Method getEnhancedProfil
				else if (method.equals(Constants.GET_ENHANCED_PROFIL_METHOD))
				{
					result = new Integer(DirectKit.getEnhancedProfil(sessionId, authorisationRequestId));
				}
				//Method getProfilType
				else if (method.equals(Constants.GET_PROFIL_TYPE_METHOD)) {
					// The int profile type is turned into text: 2 gives "merchant" and any other
					// value gives "client".
					if (DirectKit.getProfilType(sessionId, authorisationRequestId) == 2) {
						result = new  String("merchant");
					} else {
						result = new String("client");
					}
				}
				//Method getLogin
				else if (method.equals(Constants.GET_USER_ID_METHOD)) {
					// The name constant GET_USER_ID_METHOD is routed to DirectKit.getLogin.
					result = DirectKit.getLogin(sessionId, authorisationRequestId);
				}
				//Method getFirstName
				else if (method.equals(Constants.GET_FIRST_NAME_METHOD)) {
					result = DirectKit.getFirstName(sessionId, authorisationRequestId);
				}
				//Method getLastName
				else if (method.equals(Constants.GET_LAST_NAME_METHOD)) {
					result = DirectKit.getLastName(sessionId, authorisationRequestId);
				}
				//Method getEMailAddress
				else if (method.equals(Constants.GET_EMAIL_ADDRESS_METHOD)) {
					result = DirectKit.getEMailAddress(sessionId, authorisationRequestId);
				}
				//Method getPhoneNumber
				else if (method.equals(Constants.GET_PHONE_NUMBER_METHOD)) {
					result = DirectKit.getPhoneNumber(sessionId, authorisationRequestId);
				}
				//Method getDeliveryAddress1
				else if (method.equals(Constants.GET_DELIVERY_ADDRESS1_METHOD)) {
					result = DirectKit.getDeliveryAddress1(sessionId, authorisationRequestId);
				}
				//Method getDeliveryAddress2
				else if (method.equals(Constants.GET_DELIVERY_ADDRESS2_METHOD)) {
					result = DirectKit.getDeliveryAddress2(sessionId, authorisationRequestId);
				}
				//Method getPostalCodeDeliveryAddress
				else if (method.equals(Constants.GET_POSTAL_CODE_DELIVERY_ADDRESS_METHOD)) {
					result = DirectKit.getPostalCodeDeliveryAddress(sessionId, authorisationRequestId);
				}
				//Method getTownDeliveryAddress
				else if (method.equals(Constants.GET_TOWN_DELIVERY_ADDRESS_METHOD)) {
					result = DirectKit.getTownDeliveryAddress(sessionId, authorisationRequestId);
				}
				//Method getCompanyName
				else if (method.equals(Constants.GET_COMPANY_NAME_METHOD)) { 
					result = DirectKit.getCompanyName(sessionId, authorisationRequestId);
				}
				//Method getBillingAddress1
				else if (method.equals(Constants.GET_BILLING_ADDRESS1_METHOD)) {
					result = DirectKit.getBillingAddress1(sessionId, authorisationRequestId);
				}
				//Method getBillingAddress2
				else if (method.equals(Constants.GET_BILLING_ADDRESS2_METHOD)) {
					result = DirectKit.getBillingAddress2(sessionId, authorisationRequestId);
				}
				//Method getPostalCodeBillingAddress
				else if (method.equals(Constants.GET_POSTAL_CODE_BILLING_ADDRESS_METHOD)) {
					result = DirectKit.getPostalCodeBillingAddress(sessionId, authorisationRequestId);
				}
				//Method getTownBillingAddress
				else if (method.equals(Constants.GET_TOWN_BILLING_ADDRESS_METHOD)) {
					result = DirectKit.getTownBillingAddress(sessionId, authorisationRequestId);
				}
				//Method getCompanyBillingPeriod
				else if (method.equals(Constants.GET_COMPANY_BILLING_PERIOD_METHOD)) {
					result = DirectKit.getCompanyBillingPeriod(sessionId, authorisationRequestId);
				}
				//Method getCompanyPaymentCondition
				else if (method.equals(Constants.GET_COMPANY_PAYMENT_CONDITION_METHOD)) {
					result = DirectKit.getCompanyPaymentCondition(sessionId, authorisationRequestId);
				}
				//Method getCompanyVatNumber
				else if (method.equals(Constants.GET_COMPANY_VAT_NUMBER_METHOD)) {
					result = DirectKit.getCompanyVatNumber(sessionId, authorisationRequestId);
				}
				//Method getCompanyTcproAccount
				else if (method.equals(Constants.GET_COMPANY_TCPRO_ACCOUNT_METHOD)) {
					result = DirectKit.getCompanyTcproAccount(sessionId, authorisationRequestId);
				}
				//Method getCompanySiretNumber
				else if (method.equals(Constants.GET_COMPANY_SIRET_NUMBER_METHOD)) {
					result = DirectKit.getCompanySiretNumber(sessionId, authorisationRequestId);
				}
				//Method getUserRight
				else if (method.equals(Constants.GET_USER_RIGHT_METHOD)) {
					result = DirectKit.getUserRight(sessionId, authorisationRequestId);
				}
				//Method getCountryCodeDeliveryAddress
				else if (method.equals(Constants.GET_COUNTRY_CODE_DELIVERY_ADDRESS_METHOD)) {
					result = DirectKit.getCountryCodeDeliveryAddress(sessionId, authorisationRequestId);
				}
				//Method getCountryCodeBillingAddress
				else if (method.equals(Constants.GET_COUNTRY_CODE_BILLING_ADDRESS_METHOD)) {
					result = DirectKit.getCountryCodeBillingAddress(sessionId, authorisationRequestId);
				}
				//Method getAuthenticationError
				else if (method.equals(Constants.GET_AUTHENTICATION_ERROR_METHOD)) {
					// The error value is boxed as an Integer, as for the other error getters.
					result = new Integer(DirectKit.getAuthenticationError(sessionId, authorisationRequestId));
				}
				//Method isAbleToModifyDeliveryAddress
				else if (method.equals(Constants.IS_ABLE_TO_MODIFY_DELIVERY_ADDRESS_METHOD)) {
					// Boxed to Boolean, matching isIdentified above.
					result = new Boolean(DirectKit.isAbleToModifyDeliveryAddress(sessionId,
							authorisationRequestId));
				}
			}
			// Reached after any branch; an unknown method name leaves result null.
			return -1;
		} catch (ArrayIndexOutOfBoundsException e) {
			// Besides short parameter lists, this also catches an ArrayIndexOutOfBoundsException
			// thrown inside any DirectKit call; both reach callers as InvalidParameterException
			// and so as code 1150.
			Logger.log(7, this + ".switchMethod()", "Invalid parameter in the call method :" +
					" problem with the index array, error = " + ErrorCodes.messages.get("1150"));
			throw new InvalidParameterException("Invalid parameter in the call method");
		} catch (NumberFormatException e) {
			// Raised by the Integer.parseInt calls above, for example an item number of "2.5" or
			// an error code of "abc", and reported as an invalid parameter with code 1150.
			Logger.log(7, this + ".switchMethod()", "Invalid number parameter in the call method, error = " + ErrorCodes.messages.get("1150"));
			throw new InvalidParameterException("Invalid number parameter in the call method");
		}
	} 
}
