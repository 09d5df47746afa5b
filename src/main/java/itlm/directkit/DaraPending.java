package itlm.directkit;

/**
 * A subscription (DARA) under way, kept under its daraUrl (a failed one under its
 * sessionTrackingId) until the daraDone message. Threads waiting for the outcome wait on this
 * object; whoever sets the outcome notifies them.
 */
public class DaraPending {

    private String storeId;
    private String sessionTrackingId;
    private String lcaSessionId;
    private String subId = null;
    private int errorCode = 0;
    /** The outcome's error code as text, null until DirectLCA gave an outcome. */
    private String response = null;

    /**
     * response stays null until a setter runs, so a null response means no outcome yet.
     */
    public DaraPending(String storeId, String sessionTrackingId, String lcaSessionId) {
        this.storeId = storeId;
        this.sessionTrackingId = sessionTrackingId;
        this.lcaSessionId = lcaSessionId;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
        // Every setter refreshes response from the current errorCode, e.g. "0", so after any
        // setter it is no longer null.
        response = String.valueOf(errorCode);
    }

    public String getSessionId() {
        return sessionTrackingId;
    }

    /**
     * This returns the same field as getSessionId.
     */
    public String getSessionTrackingId() {
        return sessionTrackingId;
    }

    public void setSessionId(String sessionTrackingId) {
        this.sessionTrackingId = sessionTrackingId;
        response = String.valueOf(errorCode);
    }

    /** Subscription id DirectLCA gave. */
    public void setSubId(String subId) {
        this.subId = subId;
        response = String.valueOf(errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        response = String.valueOf(errorCode);
    }

    public String getResponse() {
        return response;
    }
}
