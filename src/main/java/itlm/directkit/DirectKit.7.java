package itlm.directkit;

import itlm.common.Logger;
import itlm.directkit.response.XmlResponse;
import itlm.model.InvoiceItem;
import java.util.Enumeration;
import java.util.Hashtable;

public class DirectKit {
    private static transient DirectKit instance;
    
	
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

    private Object sendXmlRequestAndWait(boolean act, String xmlRequest, String sessionTrackingId, Object pendingObject) throws ServiceNotAvailableException,Exception {
        ResponseMessage msg = null;
        Object response = null;
        try {
			msg = new ResponseMessage(ClientContextRegistry.nextMessageId(),xmlRequest);
            ClientContextRegistry.messages().put(msg.getId(),msg);
            // The lock on msg is taken before the message is queued so that whatever answers it
            // cannot call notify before this thread reaches wait; the response would otherwise be
            // missed and the thread would block.
            synchronized (msg) {
				if (act) Logger.log(7,this+".sendDLCACommunicationHandlerNewXmlRequest()","Act, send Message("+msg.getId()+")="+msg.getRequest());
				else Logger.log(7,this+".sendDLCACommunicationHandlerNewXmlRequest()","Duration, send Message("+msg.getId()+")="+msg.getRequest());
				synchronized(MessageQueue.getInstance(act)) {
		            MessageQueue.getInstance(act).send(msg);
		            if (sessionTrackingId != null) MessageQueue.getInstance(act).bindSession(sessionTrackingId);
				}
				if (act) Logger.log(7,this+".sendDLCACommunicationHandlerNewXmlRequest()","Act, wait SynRequest="+msg.getId());
				else Logger.log(7,this+".sendDLCACommunicationHandlerNewXmlRequest()","Duration, wait SynRequest="+msg.getId());
	            // There is no timeout and no loop around wait, so a spurious wakeup or a notify
	            // without a response returns early; getResponse then decides what the caller sees.
	            msg.wait();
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
            if (pendingObject instanceof AuthPending) {
                AuthPending pending = ((AuthPending)pendingObject);
                if(pending.getStatus() == 0) {
                    pending.setStatus(1010);                    
                }
            }
            if (pendingObject instanceof StartStopPending) {
                StartStopPending pending = ((StartStopPending)pendingObject);
                if(pending.getStatus() == 0) {
                    pending.setStatus(1010);                    
                }
            }
        }
        return response;
    }
    protected static long sendSystest2(boolean act) throws Exception {
        ResponseMessage msg = null;
        try {
            if (act) {
				Logger.log(7,instance+".sendSystest()","Act");
	            // The system test uses the fixed id "00000000" on the act queue and "99999999" on
	            // the other queue instead of nextMessageId, so a second test on the same queue
	            // replaces the earlier entry in the message registry.
	            msg = new ResponseMessage("00000000",instance.buildSysTestRequest(System.currentTimeMillis()));
	            ClientContextRegistry.messages().put("00000000",msg);
            }
			else {
				Logger.log(7,instance+".sendSystest()","Duration");
	            msg = new ResponseMessage("99999999",instance.buildSysTestRequest(System.currentTimeMillis()));
	            ClientContextRegistry.messages().put("99999999",msg);
			}
            synchronized (msg) {
                MessageQueue.getInstance(act).send(msg);
                msg.wait();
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
            return Long.parseLong((String)((XmlResponse) response).values.get("epoch"));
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
        
  DebitRequest ddPending = (DebitRequest)ClientContextRegistry.debitRequests().get(ddrefid);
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
      tmpVAT.put(new Double(thisItem.vatRate),new Double(tmpAmount + thisItem.amount));
    }
    else {
      tmpVAT.put(new Double(thisItem.vatRate),new Double(thisItem.amount));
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
  if (storeId.equals(DemoGateway.testStoreId)) {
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
        StartStopPending pending = (StartStopPending)ClientContextRegistry.startStopPendings().get(contextId);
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
	            msg = new ResponseMessage(ClientContextRegistry.nextMessageId(),instance.buildStopRequest(contextId,"013"));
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
        DiPending diPending = (DiPending)ClientContextRegistry.diPendings().get(sessionTrackingId);
        if (diPending != null) {
        	synchronized (diPending) {
				try {
					// The response is checked under the same lock used for wait, so a response
					// stored before this point is seen and the thread does not block. There is no
					// loop, so a spurious wakeup returns even if no response is set yet.
					if (diPending.getResponse() == null) {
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

}
