package itlm.directkit;

/**
 * Exception signalant un contexte d'identification inconnu.
 */
public class NoSuchContextException extends Exception {
}
