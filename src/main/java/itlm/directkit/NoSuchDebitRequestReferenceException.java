package itlm.directkit;

/**
 * Exception signalant qu'une r&eacute;f&eacute;rence de demande de d&eacute;bit ne correspond &agrave; rien.
 */
public class NoSuchDebitRequestReferenceException extends Exception
{

    /**
     * Constructeur sans param&egrave;tre appelant <code>NoSuchDebitRequestReferenceException("IncorrectRefDdException")</code>.
     */
    public NoSuchDebitRequestReferenceException()
    {
        // The default message is a fixed text, not the class name.
        this("IncorrectRefDdException");
    }

    /**
     * Constructeur basique
     * @param s message du probl&egrave;me rencontr&eacute;
     */
    public NoSuchDebitRequestReferenceException(final String s)
    {
        // The detail message is passed to Exception unchanged; null is allowed.
        super(s);
    }
}
