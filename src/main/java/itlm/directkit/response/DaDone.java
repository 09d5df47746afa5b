package itlm.directkit.response;

/** Outcome of a DA (sent when the shopper leaves the payment page), or answer to a cancelling daRequest. */
public class DaDone extends XmlResponse {
}
