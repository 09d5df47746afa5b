package itlm.directkit.response;

/** Answer to authenticationRequest: the authentication URL (authUrl) or an errorCode. */
public class AuthenticationResponse extends XmlResponse {
}
