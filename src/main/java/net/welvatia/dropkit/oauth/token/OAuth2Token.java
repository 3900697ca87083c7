package net.welvatia.dropkit.oauth.token;

import net.welvatia.dropkit.oauth.models.User;

/**
 * A verified access token.
 */
public class OAuth2Token<U extends User> {

    /**
     * The user, or null if the token has no subject
     */
    private final U principal;

    public OAuth2Token(final U principal) {
        this.principal = principal;
    }

    /**
     * Null when the token had no subject, so callers check it before use.
     */
    public U getPrincipal() {
        return this.principal;
    }
}
