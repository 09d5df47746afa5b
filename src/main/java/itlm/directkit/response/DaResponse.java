package itlm.directkit.response;

/** Answer to daRequest: the payment page URL (daUrl) or an errorCode. */
public class DaResponse extends XmlResponse {
}
