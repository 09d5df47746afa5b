package itlm.directkit;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Entry point for Direct LCA exchanges. It turns parsed response messages into return values and
 * keeps pending-operation state in ClientContextRegistry. It also runs the secret-key renewal
 * sequence.
 */
public class DirectKit {
    private static transient DirectKit instance;
    private static Object asyncLock = new Object();
    private static String currentSecretKey = null;
    
    /**
    * Parses a synchronous response and returns the value carried by the parsed message.
    */
    private Object getResponse( ResponseMessage response) throws Exception {
        // The value returned depends on the message type. Most types return a String.
        // StoreListResponse and UserStoreIdListResponse return their lists, and
        // IdentIpAddrEnabledResponse returns a Boolean. Callers must cast according to the request
        // they sent.
        String lcaRequest = response.getContent();        
        itlm.message.Message directKitResponse = null;
        Object object = null;        
        // Dispatch below is by the runtime class of the parsed object. The first matching
        // instanceof branch wins.
        object = MessageParser.parse( lcaRequest);


        if (object instanceof itlm.directkit.response.AuthenticationResponse) { // AuthenticationResponse
            itlm.trace.Trace.log(7, this+".processSyncResponse()", "AuthenticationResponse");			
            directKitResponse = (itlm.directkit.response.AuthenticationResponse)object;
            String sessionTrackingId = (String)directKitResponse.params.get("sessionTrackingId");
            String error = (String)directKitResponse.params.get("errorCode");
            itlm.trace.Trace.log(itlm.trace.Trace.DEFAULT_STORE_ID, sessionTrackingId, 7, this+".processSyncResponse()", "AuthenticationResponse");            
            //Get authUrl
            String res = (String)directKitResponse.params.get("authUrl");
            //Get clientContext		
            ClientContext bContext = (ClientContext)ClientContextRegistry.clientContexts().get( sessionTrackingId);
            if(bContext == null) {
                throw new NoSuchProfilException();
            }
            //if error code != null update the state of the context             
            if(error != null) {
                // Integer.parseInt throws NumberFormatException when errorCode is not numeric. In
                // that case no error is recorded on the context.
                bContext.setErrorCode( Integer.parseInt(error));	
                //otherwise save the information in a DiPending object, unless one is already pending
            } else { 
                // Only the first successful AuthenticationResponse for a session creates a
                // DiPending. Later ones keep the stored authUrl, but they still return their own
                // authUrl.
                if (ClientContextRegistry.diPendings().get(sessionTrackingId)==null){
                    // The DiPending takes the store id from the client context, not from the
                    // message.
                    DiPending diPending = new DiPending( bContext.getStoreId());
                    diPending.setAuthUrl(res);
                    ClientContextRegistry.diPendings().put(sessionTrackingId, diPending);
                    
                    itlm.trace.Trace.log(itlm.trace.Trace.DEFAULT_STORE_ID, sessionTrackingId, 7, this+".processSyncResponse()", "AuthenticationResponse new diPending for client "+sessionTrackingId);            
                } else {
                    itlm.trace.Trace.log(itlm.trace.Trace.DEFAULT_STORE_ID, sessionTrackingId, 7, this+".processSyncResponse()", "AuthenticationResponse di already pending for client  "+sessionTrackingId);            
                }
            }
            return res;
        } //end AuthenticationResponse
        else if (object instanceof itlm.directkit.response.DaResponse) { // DAResponse
            itlm.trace.Trace.log(7, this+".processSyncResponse()", "DAResponse");			            
            directKitResponse = (itlm.directkit.response.DaResponse)object;
            // Extracting extra parameters
            String storeId = (String)directKitResponse.params.get("storeId");
            String sessionTrackingId = (String)directKitResponse.params.get("sessionTrackingId");
            String lcaSessionId = (String)directKitResponse.params.get("lcaSessionId");
            String daUrl = (String)directKitResponse.params.get("daUrl");
            String errorCode = (String)directKitResponse.params.get("errorCode");
            
            itlm.trace.Trace.log(storeId, sessionTrackingId, 7, this+".processSyncResponse()", "DAResponse Extra Parameter");
            
            //Get url from the response                 
            String url = daUrl;            
            //Save the information in a DAPending object
            DaPending stop = new DaPending(storeId,sessionTrackingId, lcaSessionId);            
            // The registry key depends on the outcome. A failed DA is stored under
            // sessionTrackingId, and a successful one under daUrl. Lookups must use the matching
            // key.
            if(errorCode != null) {		
                stop.setErrorCode(Integer.parseInt(errorCode));
                ClientContextRegistry.daPendings().put(sessionTrackingId, stop);
            } else {
                ClientContextRegistry.daPendings().put(daUrl, stop);
            }            
            return url;
        } //end DaResponse
        else if (object instanceof itlm.directkit.response.DaDone) { // daDone 
        	itlm.trace.Trace.log(7, this+".processSyncResponse()", "DADone");			                    
        	directKitResponse = (itlm.directkit.response.DaDone)object;        	
        	// When cancelDa is missing or "false", this branch only logs a level 3 trace. The
        	// notification below is started in every case.
        	if ((directKitResponse.params.get("cancelDa")==null)||(directKitResponse.params.get("cancelDa").equals("false"))){           
        		if ((directKitResponse.params.get("cancelDa")==null)) {
        			itlm.trace.Trace.log(3, "DirectKit.processSyncResponse()", "A DADone message without 'cancelDa' field was received in the method !"); 
        		}
        		else { 
        			itlm.trace.Trace.log(3, "DirectKit.processSyncResponse() ", "A DADone message with 'cancelDa=false' was received in the method !");    
        		}
        	}   
        	// The returned errorCode may be null when the message carries none.
        	String errorCode = (String)directKitResponse.params.get("errorCode");                
       
        	// The vector is positional: errorCode, refDA, sessionTrackingId, daUrl. Reordering
        	// these elements changes what UrlNotifier receives. Any element may be null.
        	Vector v = new Vector();     
        	v.addElement(directKitResponse.params.get("errorCode"));
        	v.addElement(directKitResponse.params.get("refDA"));
        	v.addElement(directKitResponse.params.get("sessionTrackingId"));  
        	v.addElement(directKitResponse.params.get("daUrl")); 

                  
        	itlm.trace.Trace.log( 7, instance+".processAsyncResponse()", "DADone notification, URL parameters :"+v.toString());             
              //Start notification            
        	 UrlNotifier urlNotifier = new UrlNotifier(object, v);
        	 // The notification runs on its own thread, so this method returns without waiting for
        	 // it.
        	 Thread t = new Thread(urlNotifier);	
        	 // As a daemon thread, it does not keep the JVM alive at shutdown.
        	 t.setDaemon(true);
        	 t.start();
        	 
        	return errorCode;            
        } //end DaDone
        else if (object instanceof itlm.directkit.response.DaraResponse) { // DARAResponse
            itlm.trace.Trace.log(7, this+".processSyncResponse()", "DaraResponse");                        
            directKitResponse = (itlm.directkit.response.DaraResponse)object;
            // Extracting extra parameters
            String storeId = (String)directKitResponse.params.get("storeId");
            String sessionTrackingId = (String)directKitResponse.params.get("sessionTrackingId");
            String lcaSessionId = (String)directKitResponse.params.get("lcaSessionId");  
            // Optional extra parameters
            String daraUrl = (String)directKitResponse.params.get("daraUrl");
            String subId = (String)directKitResponse.params.get("subId");
            String errorCode = (String)directKitResponse.params.get("errorCode");
            
            itlm.trace.Trace.log(storeId, sessionTrackingId, 7, this+".processSyncResponse()",
                       "DaraResponse Extra Parameter");
            
            //Get the URL from the response            
            String url = daraUrl;            
            //Store the information in a DaraPENDING object
            DaraPending daraPending = new DaraPending(storeId, sessionTrackingId, lcaSessionId);            
            // The same keying rule as DaResponse applies. A failed DARA is stored under
            // sessionTrackingId, and a successful one under daraUrl.
            if(errorCode != null) {
                daraPending.setErrorCode(Integer.parseInt(errorCode));
                ClientContextRegistry.daraPendings().put(sessionTrackingId, daraPending);
            } else {
                ClientContextRegistry.daraPendings().put(daraUrl, daraPending);
            }            
            
            return url;            
        } //end DaraResponse
        else if (object instanceof itlm.directkit.response.DaraDone) { // DaraDone
            itlm.trace.Trace.log(7, this+".processSyncResponse()", "DaraDone");            
            directKitResponse = (itlm.directkit.response.DaraDone)object;        
            String errorCode = (String)directKitResponse.params.get("errorCode");            
            return errorCode;            
        } //end DaraDone
        else if (object instanceof itlm.directkit.response.RenewSecretKeyResponse) { // RenewSecretKeyResponse
            itlm.trace.Trace.log(7, this+".processSyncResponse()", "RenewSecretKeyResponse");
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
            itlm.trace.Trace.log(7, this+".processSyncResponse()", "ChangeToNewKeyResponse");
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
            itlm.trace.Trace.log(7, this+".processSyncResponse()", "SaveNewKeyResponse");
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
            itlm.trace.Trace.log(7, this+".processSyncResponse()", "DDDone");
            directKitResponse = (itlm.directkit.response.DdDone)object;
            // Extracting extra parameters
            String storeId = (String)directKitResponse.params.get("storeId");
            String daReqRef = (String)directKitResponse.params.get("daReqRef");
            String invoiceNumber = (String)directKitResponse.params.get("invoiceNumber");
            String errorCode = (String)directKitResponse.params.get("errorCode");
            String refDd = (String)directKitResponse.params.get("ddRef");
            String ddTotalAmount = (String)directKitResponse.params.get("ddTotalAmount");
            
            itlm.trace.Trace.log( storeId, itlm.trace.Trace.DEFAULT_SESSION_ID, 7, this+".processSyncResponse()", "DDDone Extra Parameter");
            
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
                Invoice invoicePending = (Invoice)ClientContextRegistry.ddPendings().get(refDd);
                if( invoicePending == null) {
                    invoicePending = new Invoice(storeId, daReqRef, invoiceNumber, null, null, null, null, null);
                    ClientContextRegistry.ddPendings().put(refDd, invoicePending);
                    itlm.trace.Trace.log(storeId, itlm.trace.Trace.DEFAULT_SESSION_ID, 7, this+".processSyncResponse()", "DDDone new ddPending for merchant "+storeId);
                }

                invoicePending.setInvoiceNumber(invoiceNumber);
                // The raw errorCode is stored on the invoice, so it may be null or "0" on success.
                invoicePending.setErrorCode(errorCode);
                invoicePending.setDdRef(refDd);
            } else {
                itlm.trace.Trace.log(storeId, itlm.trace.Trace.DEFAULT_SESSION_ID, 4, this+".processSyncResponse()", "DDDone refDD null ");
            }
            return result;
        } //end DdDone
        else if (object instanceof itlm.directkit.response.AuthenticationDone) { //authentication Done
            itlm.trace.Trace.log(7, this+".processSyncResponse()", "AuthenticationDone");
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
                itlm.trace.Trace.log(storeId, sessionTrackingId, 7, this+".processSyncResponse()", "AuthenticationDone");        
                AuthInfo authInfo = authDone.authInfo;
                          	
                // get the ClientContext where some information will be stored
                ClientContext clientContext = (ClientContext)ClientContextRegistry.clientContexts().get( sessionTrackingId);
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
                itlm.trace.Trace.log(storeId, sessionTrackingId, 7, this+".processSyncResponse()",
                    "AuthenticationDone with sessionTrackingId = "+sessionTrackingId+" and lcaSessionId= "+lcaSessionId);
            } else {
              result = error;
              // The failure path also clears the enhanced-profile flag on the session's context.
              ClientContext clientContext = (ClientContext)ClientContextRegistry.clientContexts().get( sessionTrackingId);
              clientContext.setEnhancedProfil(false);
            }
            return result;
        } //end AuthenticationDone
        else if (object instanceof itlm.directkit.response.InitUrlResponse) { // initUrlResponse
            itlm.trace.Trace.log(7, this+".processSyncResponse()", "InitUrlResponse");            
            directKitResponse = (itlm.directkit.response.InitUrlResponse)object;             
            // Get url         
            String url = (String)directKitResponse.params.get("url");
            String id = (String)directKitResponse.params.get("id");   
			String error = (String)directKitResponse.params.get("errorCode");         

            itlm.trace.Trace.log(itlm.trace.Trace.DEFAULT_STORE_ID, id, 7, this+".processSyncResponse()",
                       "InitUrlResponse Extra Parameter");            
                         
            //Get the IdRecord registered for this id
            IdRecord irecord = (IdRecord)ClientContextRegistry.idRecords().get(id);            
            // An unknown id throws before the error code is examined, so the error is then not
            // recorded anywhere.
            if( irecord == null) {
                throw new NoSuchContextException();
            }
            // An error code of "0" keeps the URL. A non-zero code returns null and records the
            // code on the IdRecord.
            if(error != null && (Integer.parseInt(error)) != 0) {               
                itlm.trace.Trace.log(irecord.getStoreId(), id, 7, this+".processSyncResponse()",
                    "InitUrlResponse Extra Parameter");            
                url=null;
                irecord.setErrorCode(Integer.parseInt(error));
            }

            return url;            
        } //end InitUrlResponse
        else if (object instanceof itlm.directkit.response.StoreListResponse) {    //Store list response
        	itlm.trace.Trace.log(6, this+".processSyncResponse()", "StoreListResponse received.");
			//get the store list           
			itlm.directkit.response.StoreListResponse storeListResponse = (itlm.directkit.response.StoreListResponse)object;
			Vector storeList = storeListResponse.storeList;
			//errorcode:
			String errorCode = (String)storeListResponse.params.get("errorCode");

			if( errorCode != null ) {
			    itlm.trace.Trace.log(3, this+".processSyncResponse()", "ErrorCode = "+errorCode);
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
			itlm.trace.Trace.log(7, this+".processSyncResponse()", "StoreListResponse with "+storeList.size()+" stores.");
			return storeList;			
		
		} //end StoreListResponse
        else if (object instanceof itlm.directkit.response.UserStoreIdListResponse) {    //UserStoreIdListResponse
        	itlm.trace.Trace.log( 6, this+".processSyncResponse()", "UserStoreIdListResponse received.");
            //get the store list           
			itlm.directkit.response.UserStoreIdListResponse usersIdListResponse = (itlm.directkit.response.UserStoreIdListResponse)object;
			itlm.trace.Trace.log(7, this+".processSyncResponse()", usersIdListResponse.toString());
            //errorcode:
            String errorCode = (String)usersIdListResponse.params.get("errorCode");

            // There was one error...
            if( errorCode != null ) {
                itlm.trace.Trace.log(3, this+".processSyncResponse()", "ErrorCode = "+errorCode);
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
            itlm.trace.Trace.log(7, this + ".processRequest()",
            "UserStoreIdListResponse with " + ( usersIdListResponse.userStoreIds == null ? 0 : usersIdListResponse.userStoreIds.size() ) + " stores." );
            
            return ( usersIdListResponse.userStoreIds );
        } //end UserStoreIdListResponse
        else if(object instanceof itlm.directkit.response.IdentIpAddrEnabledResponse){
            itlm.trace.Trace.log( 6, this+".processSyncResponse()", "IdentIpAddrEnabledResponse received.");
      	    itlm.directkit.response.IdentIpAddrEnabledResponse identIpResponse = (itlm.directkit.response.IdentIpAddrEnabledResponse)object;
    		itlm.trace.Trace.log(7, this+".processSyncResponse()", identIpResponse.toString());
            //errorcode:
            String errorCode = (String)identIpResponse.params.get("errorCode");
            // There was one error...
            if( errorCode != null ) {
                itlm.trace.Trace.log(3, this+".processSyncResponse()", "ErrorCode = "+errorCode);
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
        itlm.trace.Trace.log(6, instance + ".renewSecretKey(" + login + ")", "");
        int resultCode; 
        itlm.trace.Trace.log(6, instance + ".renewSecretKeyDBG1(" + login + ")", "");
        // Get login        
    if ( (login==null) || (login.trim().equals( "")) ) 
            throw new NullParameterException();

        // Only the act and duration master logins may be renewed. Everything else is rejected
        // before any request is sent.
        if ( (!login.equals( Constants.actKeyMasterLogin)) &&
             (!login.equals( Constants.durationKeyMasterLogin)) )
            throw new InvalidParameterException("Invalid login");
        // true selects the act login and its keys, and false selects the duration login. The same
        // flag picks the Constants fields and the configuration that is saved.
        boolean isMasterLogin = login.equals( Constants.actKeyMasterLogin) ?true : false;
  
        Object object = null;
        String request = instance.buildRenewSecretKeyRequest(login);
        String response=null;
        try{
            response = (String)instance.sendXmlRequest( isMasterLogin, request, object);
        } catch(Exception e) {
            itlm.trace.Trace.log(3, instance+".renewSecretKey()", e.toString(), e);
            throw new ServiceNotAvailableException();
        }
  
        if( response == null ) {
            itlm.trace.Trace.log( 6, instance+".renewSecretKey(" + login + ")", "ServiceNotAvailableException -> null response.");
            throw new ServiceNotAvailableException();
        }   

        //errorcode???
        if(!response.startsWith( "secretKey" )) { //errorcode received
            itlm.trace.Trace.log( 6, instance+".renewSecretKey(" + login + ")",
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

        itlm.trace.Trace.log( 6, instance + ".renewSecretKeyDBG1b" , "login=" + login
            + ", newKey=***");

        String changeKeyRequest = instance.buildChangeToNewKeyRequest();
        String changeKeyResponse = null;
        try{  
            // The change request is sent together with the new key just received. This step has to
            // come after the renewal response and before the key is stored locally.
            changeKeyResponse = (String)instance.sendXmlRequestAndWait( isMasterLogin, 
                                                                                          changeKeyRequest, 
                                                                                          currentSecretKey,
                                                                                          null);
        } catch(Exception e){
            itlm.trace.Trace.log(3, instance+".renewSecretKey("+login+")", e.toString(), e);
            throw new ServiceNotAvailableException();
        }

        if(changeKeyResponse == null) {
            itlm.trace.Trace.log( 6, instance+".renewSecretKey("+login+")", "ServiceNotAvailableException -> null response.");
            throw new ServiceNotAvailableException();
        }        
  
        // getResponse maps a successful ChangeToNewKeyResponse to "0". Anything else aborts before
        // local state is touched.
        if(!changeKeyResponse.equals( "0")) { //errorcode received
            itlm.trace.Trace.log( 6, instance+".renewSecretKey("+login+")",
                    "ServiceNotAvailableException : errorCode is "+changeKeyResponse);
            throw new ServiceNotAvailableException();
        }                                        

        // Now change key is done, then we wait up to one minute
        //   before going on; a null key afterwards means a failure.
    synchronized(asyncLock){
          try{
            asyncLock.wait( 60000L);
          } catch(InterruptedException e) {
            itlm.trace.Trace.log(3, "DirectKit.renewSecretKey()", e.toString(), e);
            throw new ServiceNotAvailableException();
          }
        }//end synchro

        // currentSecretKey is a shared static field, so it is checked again after the wait. A null
        // value aborts before Constants is changed.
        if(currentSecretKey == null) {
          throw new ServiceNotAvailableException( "newKey is null for login "+login+" .");                    
        }            
            // set the key value       
        if (isMasterLogin)   {
                Constants.actSecretKey = currentSecretKey;    
        } else{
                Constants.durationSecretKey = currentSecretKey;  
        }

        itlm.trace.Trace.log( 6, instance + ".renewSecretKeyDBG1c" , "login=" + login
            + ", newKey=***");
            
        // dateDernier maj secret key...
        if (isMasterLogin){
            itlm.trace.Trace.log( 6, instance + ".renewSecretKeyDBG1d" , "Constants.ACT_SECRET_KEY=***");
            // The update time is recorded in milliseconds since the epoch, whatever the save
            // outcome.
            Constants.actLastKeyUpdate = System.currentTimeMillis();
        }else{     
            itlm.trace.Trace.log( 6, instance + ".renewSecretKeyDBG1d" , "Constants.DURATION_SECRET_KEY=***");
            Constants.durationLastKeyUpdate = System.currentTimeMillis();

        }

        // 0 only if the new key was saved in the local configuration
        resultCode = 1130; //error was found during the saving of the new secret key in the configuration.
  
        if ( Constants.saveDirectLcaConfiguration2( isMasterLogin) ) 
            resultCode = 0;
    
    
        // The server is told whether the local save succeeded. A failed save with an acknowledged
        // "0" returns 1130 rather than throwing.
        String saveKeyRequest = instance.buildSaveNewKeyRequest( resultCode == 0 ? true : false);
        response = null;
    
        try{
            response = (String)instance.sendXmlRequest( isMasterLogin, saveKeyRequest, object);                                                 
        } catch(Exception e){ 
            itlm.trace.Trace.log(3, instance+".renewSecretKey("+login+")", e.toString(), e);
            throw new ServiceNotAvailableException();
        }
    
        if(response == null) {
            itlm.trace.Trace.log( 6, instance+".renewSecretKey("+login+")", "ServiceNotAvailableException -> null response.");
            throw new ServiceNotAvailableException();
        }   
    
        // Any reply other than "0" throws, even though the key has already been changed and stored
        // locally.
        if(!response.equals( "0")) { //errorcode received
            itlm.trace.Trace.log( 6, instance+".renewSecretKey("+login+")",
                    "ServiceNotAvailableException : errorCode is "+response);
            throw new ServiceNotAvailableException();
        }                                            
        itlm.trace.Trace.log( 6, instance + ".renewSecretKeyDBG2(" + login + ")", "");
        return resultCode;   

    }

    
} /* class */
