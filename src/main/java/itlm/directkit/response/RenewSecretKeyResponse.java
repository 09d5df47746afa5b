package itlm.directkit.response;

/** Answer to renewSecretKeyRequest: the new secretKey or an errorCode. */
public class RenewSecretKeyResponse extends XmlResponse {
}
