package itlm.directkit.response;

/** Answer to initUrlRequest: the Kronos init URL (url) or an errorCode. */
public class InitUrlResponse extends XmlResponse {
}
