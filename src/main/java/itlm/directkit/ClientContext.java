package itlm.directkit;

/**
 * State of one shopper's identification, kept under its sessionTrackingId from the
 * authentication request until the context expires.
 */
public class ClientContext {

    private String storeId = null;
    /**
     * These defaults hold until set: calling mode 1, and profile type 1, a shopper.
     */
    private int merchantCallingMode = 1;
    private int errorCode = 0;
    private int status = 0;
    private boolean enhancedProfil = false;
    private String lcaSessionId = null;
    private AuthInfo profil = null;
    private String login = null;
    private int profilType = 1;

    public String getStoreId() {
        return storeId;
    }

    public void setMerchantCallingMode(int merchantCallingMode) {
        this.merchantCallingMode = merchantCallingMode;
    }

    /** Error code of the last authentication answer, 0 when none came. */
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /** 0 until a request sent for this context gets no answer, which sets 1010. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The getter is inverted: it returns true until setEnhancedProfil(true).
     */
    public boolean hasNoEnhancedProfil() {
        return !enhancedProfil;
    }

    public void setEnhancedProfil(boolean enhancedProfil) {
        this.enhancedProfil = enhancedProfil;
    }

    /** Session of the shopper at DirectLCA, sent back with the later requests of this session. */
    public String getLcaSessionId() {
        return lcaSessionId;
    }

    public void setLcaSessionId(String lcaSessionId) {
        this.lcaSessionId = lcaSessionId;
    }

    /** The shopper's profile, null until authenticated. */
    public AuthInfo getProfil() {
        return profil;
    }

    /**
     * This sets the field that getProfil returns.
     */
    public void setAuthInfo(AuthInfo profil) {
        this.profil = profil;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    /** The shopper's identity, that is the login: null until authenticated. */
    public String getIdentity() {
        return login;
    }

    /** 1 for a shopper, 2 for a merchant. */
    public int getProfilType() {
        return profilType;
    }

    public void setProfilType(int profilType) {
        this.profilType = profilType;
    }
}
