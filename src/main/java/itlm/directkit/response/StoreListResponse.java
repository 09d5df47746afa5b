package itlm.directkit.response;

import java.util.Vector;

/** Answer to storeListRequest: one store child element per store, or an errorCode. */
public class StoreListResponse extends XmlResponse {

    /** The stores (itlm.directkit.Store). */
    public Vector storeList = new Vector();
}
