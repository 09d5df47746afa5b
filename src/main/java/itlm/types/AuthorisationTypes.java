package itlm.types;

/**
 * Kinds of authorisation of a Kronos session, given as its service code.
 */
public class AuthorisationTypes {

    /** The init URL is handed back as DirectLCA gave it, without parameters. */
    public static final String BARE_URL = "bareUrl";
}
