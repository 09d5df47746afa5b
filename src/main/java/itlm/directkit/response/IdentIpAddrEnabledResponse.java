package itlm.directkit.response;

/** Answer to identIpAddrEnabledRequest: "true" or "false" in response, or an errorCode. */
public class IdentIpAddrEnabledResponse extends XmlResponse {
}
