package itlm.directkit;

/**
 * Exception signalling that a subscription request does not exist.
 */
public class NoSuchSubscriptionRequestException extends Exception
{

    /**
     * Constructeur ordinaire, appelant <code>NoSuchSubscriptionRequestException("NoDaraPendingException")</code>.
     */
    public NoSuchSubscriptionRequestException()
    {
        // The default message is a fixed text, not the class name.
        this("NoDaraPendingException");
    }

    /**
     * Constructeur de base.
     * @param s texte d'explication qui s'inscrira dans le traceur si l'erreur est lev&eacute;e
     */
    public NoSuchSubscriptionRequestException(String s)
    {
        // The detail message is passed to Exception unchanged; null is allowed.
        super(s);
    }
}
