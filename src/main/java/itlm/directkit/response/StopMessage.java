package itlm.directkit.response;

/** Stop of a Kronos session, sent by DirectLCA. */
public class StopMessage extends XmlResponse {
}
