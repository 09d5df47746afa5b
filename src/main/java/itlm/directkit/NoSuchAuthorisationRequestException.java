package itlm.directkit;

/**
 * Exception signalant qu'une demande d'autorisation n'existe pas.
 */
public class NoSuchAuthorisationRequestException extends Exception
{

    /** 
     * Constructeur ordinaire, appelant <code>NoSuchAuthorisationRequestException("NoDaPendingException")</code>.
     */
    public NoSuchAuthorisationRequestException()
    {
        // The default message is a fixed text, not the class name.
        this("NoDaPendingException");
    }

    /**
     * Constructeur de base.
     * @param s texte d'explication qui s'inscrira dans le traceur si l'erreur est lev&eacute;e
     */
    public NoSuchAuthorisationRequestException(String s)
    {
        super(s);
    }
}
