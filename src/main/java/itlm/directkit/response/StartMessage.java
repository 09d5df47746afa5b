package itlm.directkit.response;

/** Start of a Kronos session, sent by DirectLCA; the kit answers with ackstart. */
public class StartMessage extends XmlResponse {
}
