package itlm.directkit;

/**
 * Exception signalant un <b>sessionTrackingId</b> invalide.
 */
public class InvalidSessionTrackingIdException extends Exception {

    /**
     * Constructeur appelant <code>InvalidSessionTrackingIdException("InvalidSessionTrackingIdException")</code>.
     */
    public InvalidSessionTrackingIdException() {
        // The default message is the class name, so a log line still shows the exception type.
        this("InvalidSessionTrackingIdException");
    }

    /**
     * Constructeur basique
     * @param s l'explication qui doit remplir le traceur si cette exception est lev&eacute;e
     */
    public InvalidSessionTrackingIdException(final String s) {
        // The message is passed to Exception unchanged and is returned by getMessage.
        super(s);
    }
}
