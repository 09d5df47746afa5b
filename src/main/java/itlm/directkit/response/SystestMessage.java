package itlm.directkit.response;

/** Keep-alive test sent by DirectLCA; the kit answers with acksystest. */
public class SystestMessage extends XmlResponse {
}
