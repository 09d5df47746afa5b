package itlm.directkit.response;

/** Outcome of a DARA, sent when the shopper leaves the subscription page. */
public class DaraDone extends XmlResponse {
}
