package itlm.directkit.response;

/** Answer to ddRequest: the outcome of an invoice settlement. */
public class DdDone extends XmlResponse {
}
