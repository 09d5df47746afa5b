package itlm.directkit.response;

/** Sent by DirectLCA once the change to the new secret key is done. */
public class ShutdownMessage extends XmlResponse {
}
