package net.welvatia.dropkit.oauth.jwks;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.LocatorAdapter;
import io.jsonwebtoken.security.Jwk;
import io.jsonwebtoken.security.Jwks;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Key;
import java.util.HashMap;
import java.util.Map;

import net.welvatia.dropkit.oauth.models.User;
import net.welvatia.dropkit.oauth.token.OAuth2Token;
import net.welvatia.dropkit.oauth.token.OAuth2TokenConfig;

/**
 * Verifies signed access tokens against the keys of the JWKS that the configuration names, and
 * builds the user from their claims.
 */
public class OAuth2TokenParserJWKS<U extends User> {

    private final ObjectMapper mapper = new ObjectMapper();

    private final Class<U> userClass;

    /**
     * The JWKS keys by key id
     */
    private final Map<String, Key> keys = new HashMap<>();

    private final JwtParser jwtParser;

    /**
     * Loads the JWKS.
     *
     * @param config the token configuration
     * @param userClass the class the claims are read into
     * @throws IOException if the JWKS can't be loaded
     */
    public OAuth2TokenParserJWKS(final OAuth2TokenConfig config, final Class<U> userClass) throws IOException {
        this.userClass = userClass;
        // Keys are loaded once here; a key added to the JWKS later stays unknown until a new
        // parser is built.
        try (InputStream in = new URL(config.getJwksUrl()).openStream()) {
            for (Jwk<?> jwk : Jwks.setParser().build().parse(in).getKeys()) {
                // A later key with the same id replaces an earlier one; the map is filled only
                // here, before the parser exists, and never changed afterwards.
                this.keys.put(jwk.getId(), jwk.toKey());
            }
        }
        this.jwtParser = Jwts.parser().keyLocator(new LocatorAdapter<Key>() {
            @Override
            protected Key locate(final JwsHeader header) {
                // A missing or unknown key id gives a null key, so verification of that token
                // fails.
                return keys.get(header.getKeyId());
            }
        }).build();
    }

    /**
     * Verifies the token's signature with the key its header names.
     *
     * @param accessToken the signed token
     * @return the token, whose principal is null if it has no subject
     * @throws io.jsonwebtoken.JwtException if the token is expired, malformed or not verified
     */
    public OAuth2Token<U> parse(final String accessToken) {
        final Claims claims = this.jwtParser.parseSignedClaims(accessToken).getPayload();
        // A token without a subject gives a null principal and no conversion; claims the user
        // class doesn't map are ignored.
        return new OAuth2Token<>(claims.getSubject() == null ? null : this.mapper.convertValue(claims, this.userClass));
    }
}
