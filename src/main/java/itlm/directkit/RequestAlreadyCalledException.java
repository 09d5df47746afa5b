package itlm.directkit;

/**
 * Cette exception est lev&eacute;e pour signaler la tentative de lancement d'une requ&ecirc;te
 * d&eacute;j&agrave; lanc&eacute;e une fois.
 */
public class RequestAlreadyCalledException extends Exception {
  /**
   *  Constructeur sans arguments
   */
  public RequestAlreadyCalledException() {
    // No message is set, so getMessage returns null.
    super();
  }
}
