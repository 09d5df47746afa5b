package itlm.directkit;

/**
 * An authentication under way, kept under its sessionTrackingId from the authentication URL until
 * the authenticationDone message. Threads waiting for the outcome wait on this object; whoever
 * sets the outcome notifies them.
 */
public class DiPending {

    private String storeId = null;
    private String authUrl = null;
    private int profilType = 1;
    private int errorCode = 0;
    private String lcaSessionId = null;
    /** The outcome's error code as text, null until the authenticationDone message came. */
    private String response = null;

    public DiPending(String storeId) {
        this.storeId = storeId;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    /** The profile type asked for: 1, a shopper. */
    public int getProfilType() {
        return profilType;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        // Any code, 0 included, makes response non-null. For example, 1070 gives "1070".
        response = String.valueOf(errorCode);
    }

    public void setLcaSessionId(String lcaSessionId) {
        this.lcaSessionId = lcaSessionId;
        // Setting the session id also marks the outcome as come. Response takes the error code
        // held so far, which is "0" unless setErrorCode was called first.
        response = String.valueOf(errorCode);
    }

    public String getResponse() {
        return response;
    }
}
