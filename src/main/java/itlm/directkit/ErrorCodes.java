/*
 * Maps each DirectKit error code, written as decimal text, to its English message in one static
 * Hashtable that is filled once when the class loads.
 */
package itlm.directkit;

import java.util.Hashtable;

/**
 * Textes des codes d'erreur de la DirectKit (1010 &agrave; 1190), cl&eacute; : le code en texte.
 */
public class ErrorCodes {

    /**
     * Keys are the code as text, so an int code must go through String.valueOf before the lookup;
     * an unlisted code gives null.
     */
    public static final Hashtable messages = new Hashtable();

    static {
        // Codes go up in steps of ten from 1010 to 1190, except that 1110 and 1160 have no entry.
        messages.put("1010", "Service not available");
        messages.put("1020", "Null parameter");
        messages.put("1030", "The profile is not an enhanced profile");
        messages.put("1040", "Unknown method");
        messages.put("1050", "No such authorisation request");
        messages.put("1060", "Invalid store id");
        messages.put("1070", "Invalid session tracking id");
        messages.put("1080", "No such debit request reference");
        messages.put("1090", "Invalid invoice");
        messages.put("1100", "No response");
        messages.put("1120", "No such profile");
        messages.put("1130", "The new secret key could not be saved");
        messages.put("1140", "Interrupted while waiting for the response");
        messages.put("1150", "Invalid parameter");
        messages.put("1170", "No such context");
        messages.put("1180", "Request already called");
        messages.put("1190", "No such subscription request");
    }
}
