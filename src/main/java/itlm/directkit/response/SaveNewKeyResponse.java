package itlm.directkit.response;

/** Answer to saveNewKeyRequest (saveDoneForDirectLCA). */
public class SaveNewKeyResponse extends XmlResponse {
}
