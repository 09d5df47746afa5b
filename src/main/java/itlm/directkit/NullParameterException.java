package itlm.directkit;

/**
 * Exception signalant que l'un des param&egrave;tres de l'appel est <code>null</code>.
 */
public class NullParameterException extends Exception {

  /**
   * Constructeur appelant <code>NullParameterException("NullParameterException")</code>.
   */
  public NullParameterException() {
    // The default message is the class name, so a log line still shows the exception type.
    this("NullParameterException");
  }

  /**
   * Constructeur basique
   * @param s l'explication qui doit remplir le traceur si cette exception est lev&eacute;e
   */
  public NullParameterException(final String s) {
    // The detail message is passed to Exception unchanged; null is allowed.
    super(s);
  }
}
