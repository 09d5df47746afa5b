package itlm.directkit;

import itlm.common.AsyncMessage;
import itlm.common.PendingMap;
import itlm.logging.Logger;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

public class DirectKit {
    // private singleton
    private static transient DirectKit instance;
    private static Object asyncLock = new Object();
    private static String currentSecretKey = null;

    /**
     * Fills the placeholders of a configured URL template with the matching values, then calls the
     * resulting URL once.
     */
    private static void notifyCallingUrl2(String baseurl,Vector notFilled,Vector value){
        Logger.log(7,instance+".notifyCallingUrl("+
                baseurl+
                ", "+notFilled.toString()+
                ", "+value.toString()+
                ")","");
        try{
            // The property value is the URL template. A missing or empty value means no
            // notification is sent at all.
            String urlString2 = Constants.readStringPropertyLogged(baseurl,"",false);
            if ((urlString2!=null)&&(!urlString2.equals(""))){
                StringBuffer urlString = new StringBuffer(urlString2);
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
                URLConnection c = url.openConnection();
                DataInputStream dis = new DataInputStream(new BufferedInputStream(c.getInputStream()));
                byte[] l = new byte[1024];
                try{
                    // The body is read in 1024-byte blocks only to drive the request to completion
                    // and is then discarded. readFully throws EOFException at the end of the
                    // stream, which is the normal way out of this loop.
                    while(true)
                        dis.readFully(l);
                }catch(EOFException e1){
                    Logger.log(7,instance+".notifyCallingUrl("+
                            baseurl+
                            ","+notFilled.toString()+
                            ","+value.toString()+
                            ")","send to : "+url.toString() );
                }
            }
        }catch(Exception e1){
            Logger.log(4,instance+".notifyCallingUrl("+
                    baseurl+
                    ","+notFilled.toString()+
                    ","+value.toString()+
                    ")","Exception : "+e1.getMessage() ,e1);
        }
    }

    /**
     * Dispatches one parsed asynchronous message by its concrete type. It updates the matching
     * pending entry and wakes any thread waiting on it, or answers through the queue chosen by
     * actSystest. Unknown message types are ignored.
     */
    protected static void processAsyncResponse2(boolean actSystest,String respCode,String messageText) throws Exception {
        Object message = MessageParser.parse(messageText);
		/*
		 *  AuthenticationDone message
		 */
        if (message instanceof ResponseFactory.AuthenticationDoneMessage) {
            Logger.log(7,instance+".processAsyncResponse()","AuthenticationDone");
            ResponseFactory.AuthenticationDoneMessage msg = (ResponseFactory.AuthenticationDoneMessage) message;
            String sessionId = (String) msg.params.get("sessionTrackingId");
            int profilType = 1;

            // Search AuthPending in the Pending pool
            AuthPending authPending = (AuthPending) CollectingTask.getAuthPendingPool().get(sessionId);
            String lcaSessionId = (String) msg.params.get("lcaSessionId");
            String errorCode = (String) msg.params.get("errorCode");
            // A missing errorCode counts as success, the same as "0". Any other value must parse
            // as an int, or parseInt throws out of this method.
            if (errorCode == null || errorCode.equals("0")){
                // A success may arrive before any request was registered. A fresh AuthPending is
                // stored under sessionId so the result is kept for later lookup.
                if (authPending == null) {
                    authPending = new AuthPending();
                    CollectingTask.getAuthPendingPool().put(sessionId, authPending);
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
                AuthInfo auInfo = msg.authInfo;

                authPending.setLcaSessionId(lcaSessionId);
                authPending.setAuthInfo(auInfo);
                authPending.setLogin(login);
                // Only "merchant" changes the type, to 2. Any other or missing value keeps the
                // default of 1.
                if (profilTypeStr != null && profilTypeStr.equals("merchant")) {
                    profilType = 2;
                }
                authPending.setProfilType(profilType);

            } else {
                // On failure with no registered AuthPending, nothing is recorded here; only a
                // waiting DiPending, if any, is told.
                if (authPending != null) {
                    authPending.setErrorCode(Integer.parseInt(errorCode));
                    authPending.setEnhancedProfil(false);
                }
            }
            // Wake up suspended client (if any)
            DiPending diPending = (DiPending) CollectingTask.getDiPendingPool().get((sessionId));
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
                CollectingTask.getDiPendingPool().remove((sessionId));
            }
        } //end of AuthenticationDoneMessage
		/*
		 *  DADone message
		 */
        else if (message instanceof ResponseFactory.DaDoneMessage) {
            Logger.log(7,instance+".processAsyncResponse()","DADone");
            AsyncMessage msg = (ResponseFactory.DaDoneMessage) message;
            String daUrl = (String) msg.params.get("daUrl");
            String refDa = (String) msg.params.get("refDA");
            String sessionId = (String) msg.params.get("sessionTrackingId");
            String daAmount = (String) msg.params.get("daAmount");
            String storeId = (String) msg.params.get("storeId");
            String orderNumber = (String) msg.params.get("orderNumber");
            String errorCode = (String) msg.params.get("errorCode");

            Logger.log(storeId,sessionId,7,instance+".processAsyncResponse()","DADone Extra Parameter");

            DaPending daPending = null;
            daPending = (DaPending) CollectingTask.getDaPendingPool().get(daUrl);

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
            Vector notFilled = new Vector();
            notFilled.addElement(errorCode);
            notFilled.addElement(refDa);
            notFilled.addElement(sessionId);
            notFilled.addElement(daUrl);
            Logger.log(storeId,sessionId,7,instance+".processAsyncResponse()","DADone notification, URL parameters :"+notFilled.toString());
            // The calling URL is notified in a separate thread
            UrlNotifier runnable = new UrlNotifier(message,notFilled);
            Thread t = new Thread(runnable);
            t.setDaemon(true);
            t.start();
        }
		/*
		 *  DaraDone message
		 */
        else if (message instanceof ResponseFactory.DaraDoneMessage) {
            Logger.log(7,instance+".processAsyncResponse()","DaraDone");
            AsyncMessage msg = (ResponseFactory.DaraDoneMessage) message;
            String daraUrl = (String) msg.params.get("daraUrl");
            String sessionId = (String) msg.params.get("sessionTrackingId");
            String storeId = (String) msg.params.get("storeId");
            String subId = (String) msg.params.get("subId");
            String errorCode = (String) msg.params.get("errorCode");

            Logger.log(storeId,sessionId,7,instance+".processAsyncResponse()","DaraDone Extra Parameter");
            // Search the DaraPending that correspond to the DaraDone
            DaraPending daraPending = null;
            daraPending = (DaraPending) CollectingTask.getDaraPendingPool().get(daraUrl);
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
        else if (message instanceof ResponseFactory.StartMessage) {
            Logger.log(7,instance+".processAsyncResponse()","Start");
            ResponseFactory.StartMessage msg = (ResponseFactory.StartMessage) message;
            String id = (String) msg.params.get("id");
            Logger.log(Logger.SESSION_CONTEXT,id,7,instance+".processAsyncResponse()","Start Extra Parameter");
            // Build ack message and respond ASAP
            PendingMap map = CollectingTask.getStartStopPendingPool();
            // The pool is locked so that the lookup and the ack are done as one step for this id.
            synchronized (map) {
                StartStopPending pending = (StartStopPending) map.get(id);
                // map.get(id) is used without a null check, so an unknown id throws
                // NullPointerException here. A closed entry is treated like an unknown one.
                if (pending.isClosed())
                    pending = null;
                // The second argument is 1 when no open pending exists and 0 otherwise.
                String ackMessage = instance.buildAckStartRequest(id,((pending == null) ? 1 : 0));
                ResponseMessage ackResp = new ResponseMessage(CollectingTask.getMessageId(),ackMessage);
                if (pending != null){
                    // The ack is queued and the running flag set under the pending's lock, so no
                    // reader of that pending sees one without the other.
                    synchronized(pending){
                        MessageQueue queue = MessageQueue.queueFor(actSystest);
                        queue.enqueue(ackResp);
                        pending.setRunning(true);
                    }
                    Logger.log(pending.getStoreId(),id,7,instance+".processAsyncResponse()","Start Extra Parameter");
                    UrlNotifier runnable = new UrlNotifier(pending,"StartUrl_");
                    Thread t = new Thread(runnable);
                    t.setDaemon(true);
                    t.start();
                }else{
                    MessageQueue queue = MessageQueue.queueFor(actSystest);
                    queue.enqueue(ackResp);
                }
            }
        }
		/*
		 * 	Stop message
		 */
        else if (message instanceof ResponseFactory.StopMessage) {
            Logger.log(7,instance+".processAsyncResponse()","Stop");
            AsyncMessage msg = (ResponseFactory.StopMessage) message;
            String id = (String) msg.params.get("id");
            String cause = (String) msg.params.get("cause");
            Logger.log(Logger.SESSION_CONTEXT,id,6,instance+".processAsyncResponse()","Stop, cause : "+cause);

            // As with Start, an unknown id throws NullPointerException. The flags are set before
            // the stop notification thread starts.
            StartStopPending pending = (StartStopPending) CollectingTask.getStartStopPendingPool().get(id);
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
        else if (message instanceof ResponseFactory.SystestMessage) {
            if (actSystest){
                Logger.log(7,instance+".processAsyncResponse()","Act Systest");
            }else{
                Logger.log(7,instance+".processAsyncResponse()","Duration Systest");
            }
            ResponseFactory.SystestMessage msg = (ResponseFactory.SystestMessage) message;
            long epoch = Long.parseLong((String) msg.params.get("epoch"));
            // A Systest is answered only if the queue accepts its epoch; otherwise nothing is sent
            // back. A missing or non-numeric epoch throws NumberFormatException.
            boolean accepted = MessageQueue.queueFor(actSystest).acceptSystest(false, epoch);
            if (!accepted){
                return;
            }
            String systestAck = instance.buildAckSysTestRequest(System.currentTimeMillis());
            try {
                // Systest acks use the fixed id "00000000" rather than one from
                // CollectingTask.getMessageId().
                ResponseMessage ackRep = new ResponseMessage("00000000", systestAck);
                MessageQueue queue = MessageQueue.queueFor(actSystest);
                queue.enqueue(ackRep);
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
        else if (message instanceof ResponseFactory.ShutdownMessage) {
            // Setting the key and calling notify happen under the same lock, so the thread waiting
            // on asyncLock sees the key once it wakes. notify wakes only one waiter.
            synchronized (asyncLock) {
                if (currentSecretKey != null){
                    MessageQueue.queueFor(actSystest).setSecretKey(currentSecretKey);

                }
                asyncLock.notify();
            }
        }
    } // End of processAsyncResponse
} // End of Class
