package itlm.directkit;

/**
 * Exception signalant qu'un param&egrave;tre de m&eacute;thode est au format incorrect.
 */
public class InvalidParameterException extends Exception {

    /**
     * Constructeur appelant <code>InvalidParameterException("InvalidParameterException")</code>.
     */
    public InvalidParameterException() {
        // The default message is the class name, so a log line still shows the exception type.
        this("InvalidParameterException");
    }

    /**
     * Constructeur basique
     * @param s l'explication qui doit remplir le traceur si cette exception est lev&eacute;e
     */
    public InvalidParameterException( final String s ) {
        // The detail message is passed to Exception unchanged; null is allowed.
        super(s);
    }
}
