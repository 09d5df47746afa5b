/*
 * Maps each error code that DirectLCA answers, written as text, to a readable description, filled
 * once by the static block. Several codes share the same text, for example "2081", "2092" and
 * "2102".
 */
package itlm.common;

import java.util.Hashtable;

/**
 * Texts of the error codes that DirectLCA answers, key: the code as text.
 */
public class ErrorDescriptions {

    /**
     * Keys are Strings, so a lookup must pass the code as text: get("2081") finds a description,
     * but get(Integer.valueOf(2081)) returns null.
     */
    public static final Hashtable DESCRIPTIONS = new Hashtable();

    static {
        DESCRIPTIONS.put("2081", "Invalid store id");
        DESCRIPTIONS.put("2082", "Invalid IP address parameter");
        DESCRIPTIONS.put("2091", "This store id cannot call this method");
        DESCRIPTIONS.put("2092", "Invalid store id");
        DESCRIPTIONS.put("2093", "Invalid user id: not defined in database");
        DESCRIPTIONS.put("2094", "This request creates an error in database");
        DESCRIPTIONS.put("2095", "Invalid LCA session id");
        DESCRIPTIONS.put("2101", "This store id cannot call this method");
        DESCRIPTIONS.put("2102", "Invalid store id");
        DESCRIPTIONS.put("2103", "This request creates an error in database");
        DESCRIPTIONS.put("4110", "SIR communication failure");
        DESCRIPTIONS.put("4120", "Identification by IP address not allowed for this store");
    }
}
