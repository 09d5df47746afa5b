package itlm.directkit;

/**
 * A payment authorisation (DA) under way, kept under its daUrl (a failed one under its
 * sessionTrackingId) until the daDone message. Threads waiting for the outcome wait on this
 * object; whoever sets the outcome notifies them.
 */
public class DaPending {

    private String storeId;
    private String sessionTrackingId;
    private String lcaSessionId;
    private String refDa = null;
    private String daAmount = null;
    private String orderNumber = null;
    private int errorCode = 0;
    /** The outcome's error code as text, null until DirectLCA gave an outcome. */
    private String response = null;

    /**
     * response stays null until a setter runs, which is what marks the outcome as not yet given.
     */
    public DaPending(String storeId, String sessionTrackingId, String lcaSessionId) {
        this.storeId = storeId;
        this.sessionTrackingId = sessionTrackingId;
        this.lcaSessionId = lcaSessionId;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
        // Every setter refreshes response from errorCode. After any setter, response is the
        // current code as text, e.g. "0", whatever the order of the calls.
        response = String.valueOf(errorCode);
    }

    /**
     * getSessionId and getSessionTrackingId return the same field.
     */
    public String getSessionId() {
        return sessionTrackingId;
    }

    public String getSessionTrackingId() {
        return sessionTrackingId;
    }

    public void setSessionId(String sessionTrackingId) {
        this.sessionTrackingId = sessionTrackingId;
        response = String.valueOf(errorCode);
    }

    /** The authorisation reference (refDA) DirectLCA gave. */
    public String getReference() {
        return refDa;
    }

    public void setRefDa(String refDa) {
        this.refDa = refDa;
        response = String.valueOf(errorCode);
    }

    public void setDaAmount(String daAmount) {
        this.daAmount = daAmount;
        response = String.valueOf(errorCode);
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
        response = String.valueOf(errorCode);
    }

    public int getError() {
        return errorCode;
    }

    /**
     * This returns the same value as getError.
     */
    public int getResponseCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        response = String.valueOf(errorCode);
    }

    public String getResponse() {
        return response;
    }

    /**
     * This returns the same text as getResponse.
     */
    public String getCallReply() {
        return response;
    }
}
