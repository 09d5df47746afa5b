package itlm.directkit;

/**
 * Exception signalant que les donn&eacute;es d'une facture sont incorrectes.
 */
public class InvalidInvoiceException extends Exception {
  
    /**
     * Constructeur appelant <code>InvalidInvoiceException("InvalidInvoiceException")</code>.
     */
    public InvalidInvoiceException()
    {
        // The default message is the class name, so getMessage is never null for this constructor.
        this("InvalidInvoiceException");
    }

    /**
     * Constructeur basique
     * @param detailMessage message d'explication du problème
     */
    public InvalidInvoiceException(final String detailMessage)
    {
        // The detail message is passed to Exception unchanged; null is allowed.
        super(detailMessage);
    }
}
