package itlm.directkit.response;

/** Answer to changeToNewKeyRequest. */
public class ChangeToNewKeyResponse extends XmlResponse {
}
