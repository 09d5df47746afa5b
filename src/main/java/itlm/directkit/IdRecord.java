package itlm.directkit;

/**
 * State of one Kronos (paid-by-duration) session, kept under its id from newId. DirectLCA's start
 * message makes it running, its stop message stopping, and DirectKit.stop stopped.
 */
public class IdRecord {

    private String id = null;
    private String key = null;
    /** The key is given once only. */
    private boolean keyGiven = false;
    private String merchantId = null;
    /** The service code: it also names the store and the kind of authorisation. */
    private String serviceCode = null;
    private String serviceName = null;
    private String redirectionUrl = null;
    private boolean https = false;
    private boolean requestCalled = false;
    private int errorCode = 0;
    private int status = 0;
    private boolean started = false;
    private boolean running = false;
    private boolean stopping = false;
    private boolean stopped = false;
    /**
     * This starts the start timeout of isClosed. Neither touch nor any setter resets it.
     */
    private long creationTime = System.currentTimeMillis();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Gives the session key, once.
     * @throws RequestAlreadyCalledException when the key was already given
     */
    public String getKey() throws RequestAlreadyCalledException {
        // The flag is set before the key is returned, so a second call throws even if the first
        // caller never used the key.
        if (keyGiven) {
            throw new RequestAlreadyCalledException();
        }
        keyGiven = true;
        return key;
    }

    /** The session key, for comparing with the one a merchant sends back. */
    public String getSessionKey() {
        return key;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    /** Holds the service code (getInitUrl's serviceCode parameter). */
    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    /** Holds the service name (getInitUrl's serviceName parameter). */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getGlobalRef() {
        // getGlobalRef, getStoreId and getAuthorisationType all return the same serviceCode value.
        return serviceCode;
    }

    public String getStoreId() {
        return serviceCode;
    }

    /** AuthorisationTypes.BARE_URL gets the init URL as DirectLCA gave it. */
    public String getAuthorisationType() {
        return serviceCode;
    }

    public void setRedirectionUrl(String redirectionUrl) {
        this.redirectionUrl = redirectionUrl;
    }

    /**
     * Plugged mode only: true marks the session started, as there is no DirectLCA to send the
     * start message.
     */
    public void setHttps(boolean https) {
        this.https = https;
        // Only true changes the running state; false leaves running as it was.
        if (https) {
            setRunning(true);
        }
    }

    public boolean isRequestCalled() {
        return requestCalled;
    }

    public void setRequestCalled(boolean requestCalled) {
        this.requestCalled = requestCalled;
    }

    /** Error code of the init URL answer, 0 when none came. */
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /** 0 until a request sent for this session gets no answer, which sets 1010. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setRunning(boolean running) {
        this.running = running;
        // started never goes back to false, so setRunning(false) after a stop does not bring back
        // the start timeout of isClosed.
        if (running) {
            started = true;
        }
    }

    public void setStopping(boolean stopping) {
        this.stopping = stopping;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * True when the session is stopped or stopping, or when no start came within
     * Constants.kidStartSessionTimeout of its creation.
     */
    public boolean isClosed() {
        // Suppose the timeout were 60000 ms. A record made 61 s ago that never started is then
        // closed.
        return stopped || stopping
            || (!started && System.currentTimeMillis() - creationTime > Constants.kidStartSessionTimeout);
    }

    /** True once the session started, or once it ended without starting. */
    public boolean isFinished() {
        // Finished does not mean authenticated, since an errored or timed-out record is finished
        // too. Use isAuthenticated for success.
        return started || isClosed() || isInError();
    }

    public boolean isAuthenticated() {
        return running;
    }

    public boolean isInError() {
        // 1010 is the no-answer mark that setStatus records.
        return errorCode != 0 || status == 1010;
    }

    public boolean isAborted() {
        // Unlike isClosed, this ignores the start timeout.
        return stopped || stopping;
    }

    /** Puts the record back in the id records, so that it expires only after a full timeout from now. */
    public void touch() {
        // The record is stored under its id, so setId must have been called first. The same id
        // replaces the older entry.
        CollectingTask.getKidClientContexts().put(id, this);
    }
}
