package itlm.directkit;

import java.util.Vector;

import itlm.directkit.response.XmlResponse;

/**
 * Calls the merchant's notification URL of a message, on its own thread.
 * For a done message (daDone) the URL template is the setting named after the message type and
 * its store, e.g. DaDoneUrl_&lt;storeId&gt;, where $errorCode, $refDA, $sessionTrackingId and
 * $daUrl are replaced by the message's values. For a Kronos start or stop it is the setting
 * StartUrl_&lt;storeId&gt; or StopUrl_&lt;storeId&gt;, where $ID is replaced by the Kronos id.
 */
public class UrlNotifier implements Runnable {

    private XmlResponse message;
    private Vector values;
    private IdRecord idRecord;
    private String prefix;

    /**
     * @param message the done message (as MessageParser gives it).
     * @param values errorCode, refDA, sessionTrackingId and daUrl of the message, in this order.
     */
    public UrlNotifier(Object message, Vector values) {
        this.message = (XmlResponse) message;
        this.values = values;
    }

    /**
     * @param idRecord the Kronos session.
     * @param prefix "StartUrl_" or "StopUrl_".
     */
    public UrlNotifier(IdRecord idRecord, String prefix) {
        this.idRecord = idRecord;
        this.prefix = prefix;
    }

    public void run() {
        // Only the Kronos constructor sets idRecord, so a null idRecord means a done message.
        if (idRecord != null) {
            DirectKit.delegateStringOp(prefix + idRecord.getStoreId(), idRecord.getId());
        } else {
            // The placeholders, in the order of values.
            Vector placeholders = new Vector();
            // Matched to values by index: keep this order the same as the order of the values the
            // caller passes.
            placeholders.addElement("$errorCode");
            placeholders.addElement("$refDA");
            placeholders.addElement("$sessionTrackingId");
            placeholders.addElement("$daUrl");
            // A value the message lacks leaves its placeholder empty.
            for (int i = 0; i < values.size(); i++) {
                // This writes into the caller's Vector, so afterwards the caller sees "" in place
                // of null.
                if (values.get(i) == null) values.set(i, "");
            }
            // The setting name comes from the class's simple name: a DaDone of store "s1" reads
            // DaDoneUrl_s1. Renaming a response class therefore renames its setting.
            String type = message.getClass().getSimpleName();
            DirectKit.delegateVectorOp(type + "Url_" + message.params.get("storeId"), placeholders, values);
        }
    }
}
