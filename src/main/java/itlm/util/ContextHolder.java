package itlm.util;

/**
 * Holds the name of the context the kit runs in (directKit, a server...).
 */
public class ContextHolder {

    private static String context;

    /**
     * Static and unsynchronized: the last call wins, with no check for null.
     */
    public static void setContext(String name) {
        context = name;
    }
}
