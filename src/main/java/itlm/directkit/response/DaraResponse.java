package itlm.directkit.response;

/** Answer to daraRequest: the subscription page URL (daraUrl) or an errorCode. */
public class DaraResponse extends XmlResponse {
}
