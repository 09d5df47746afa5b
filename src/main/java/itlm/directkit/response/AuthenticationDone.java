package itlm.directkit.response;

import itlm.directkit.AuthInfo;

/**
 * Outcome of a shopper's authentication (sent when the shopper leaves the sign-in page), or
 * answer to enhancedProfilRequest. The profile travels in the root element's attributes.
 */
public class AuthenticationDone extends XmlResponse {

    /** The shopper's profile. */
    public AuthInfo authInfo;
}
