package itlm.directkit;

/**
 * Exception signalant qu'un profil n'existe pas.
 */
public class NoSuchProfilException extends  Exception {

    /**
     * Constructeur appelant <code>NoSuchProfilException("NoSuchProfilException")</code>.
     */
    public NoSuchProfilException() {
        // The default message is the class name, so getMessage is never null for this constructor.
        this("NoSuchProfilException");
    }

    /**
     * Constructeur basique
     * @param s l'explication qui doit remplir le traceur si cette exception est lev&eacute;e
     */
    public NoSuchProfilException(String s) {
        // The detail message is passed to Exception unchanged; null is allowed.
        super(s);
    }
}
