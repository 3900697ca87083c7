package net.welvatia.dropkit.oauth.token;

/**
 * Settings of the OAuth2 token verification.
 */
public class OAuth2TokenConfig {

    /**
     * URL of the JWKS of the identity provider
     */
    private String jwksUrl;

    public String getJwksUrl() {
        return this.jwksUrl;
    }

    /**
     * Read when a parser is built; later changes don't reach existing parsers.
     */
    public void setJwksUrl(String jwksUrl) {
        this.jwksUrl = jwksUrl;
    }
}
