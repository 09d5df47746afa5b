package itlm.util;

/**
 * Finds the folder of directkit.properties: the JVM property DirectKitConfigPath, else the
 * environment variable DIRECTKIT_CONFIG_PATH, else the user's home folder.
 */
public class ConfigPath {

    public static final String PROPERTY_NAME = "DirectKitConfigPath";
    public static final String VARIABLE_NAME = "DIRECTKIT_CONFIG_PATH";

    public static String getConfigDirectory() {
        switch (getOrigin()) {
        // The value is returned untrimmed and read again on each call; nothing is cached.
        case 0: return System.getProperty(PROPERTY_NAME);
        case 1: return System.getenv(VARIABLE_NAME);
        default: return System.getProperty("user.home");
        }
    }

    /** 0 the JVM property, 1 the environment variable, 2 the user's home folder. */
    public static int getOrigin() {
        if (isSet(System.getProperty(PROPERTY_NAME))) return 0;
        if (isSet(System.getenv(VARIABLE_NAME))) return 1;
        return 2;
    }

    private static boolean isSet(String value) {
        // A blank or whitespace-only value counts as unset, so the next source is tried.
        return value != null && !value.trim().equals("");
    }
}
