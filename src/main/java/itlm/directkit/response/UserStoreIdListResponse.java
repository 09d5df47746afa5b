package itlm.directkit.response;

import java.util.Vector;

/** Answer to userStoreIdListRequest: one userStoreId child element per id, or an errorCode. */
public class UserStoreIdListResponse extends XmlResponse {

    /** The user's store ids (String). */
    public Vector userStoreIds = new Vector();
}
