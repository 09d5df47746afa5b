package itlm.directkit;

/**
 * Exception signalant que le service n'est pas disponible.
 */
public class ServiceNotAvailableException extends Exception
{

    /**
     *  Constructeur ordinaire, appelant <code>ServiceNotAvailableException("ServiceNotAvailableException")</code>.
     */
    public ServiceNotAvailableException()
    {
        // The default message is the class name, so getMessage is never null for this constructor.
        this("ServiceNotAvailableException");
    }

    /**
     * Constructeur basique.<BR>
     * L'explication est rendue accessible par {@link Object#toString}
     * et {@link Throwable#getMessage getMessage}.
     * @param s explication de l'exception
     */
    public ServiceNotAvailableException(String s)
    {
        // The text becomes the exception's detail message.
        super(s);
    }
}
