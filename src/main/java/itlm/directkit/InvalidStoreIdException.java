package itlm.directkit;

/**
 * Exception signalant un param&egrave;tre <b>storeId</b> invalide.
 */
public class InvalidStoreIdException extends Exception {

    /**
     * Constructeur appelant <code>InvalidStoreIdException("InvalidStoreIdException")</code>.
     */
    public InvalidStoreIdException()
    {
        // The default message is the class name, so getMessage is never null for this constructor.
        this("InvalidStoreIdException");
    }

    /**
     * Constructeur basique
     * @param detailMessage message d'explication du probl&egrave;me
     */
    public InvalidStoreIdException(String detailMessage)
    {
        // The detail message is passed to Exception unchanged; null is allowed.
        super(detailMessage);
    }
}
