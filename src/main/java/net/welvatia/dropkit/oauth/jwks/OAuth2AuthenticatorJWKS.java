/*
 * Verifies a JWT access token through a parser that uses JWKS keys built from the token config,
 * and returns the token's principal. A missing, expired or unverifiable token gives an empty
 * Optional, which marks the request as unauthenticated; any other failure is rethrown as an
 * AuthenticationException.
 */
package net.welvatia.dropkit.oauth.jwks;

import io.dropwizard.auth.AuthenticationException;
import io.dropwizard.auth.Authenticator;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;

import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.welvatia.dropkit.oauth.models.User;
import net.welvatia.dropkit.oauth.token.OAuth2Token;
import net.welvatia.dropkit.oauth.token.OAuth2TokenConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This authenticator checks the signature of an jwt access tokens using keys provided
 * by a JWKS.
 */
@Singleton
public class OAuth2AuthenticatorJWKS<U extends User> implements Authenticator<String,U> {
    private static final Logger LOG = LoggerFactory.getLogger(OAuth2AuthenticatorJWKS.class);

    /**
     * Built once in the constructor and reused for every token.
     */
    private final OAuth2TokenParserJWKS<U> parser;

    @Inject
    public OAuth2AuthenticatorJWKS(final OAuth2TokenConfig config, Class<U> userClass) {
        super();
        try {
            parser = new OAuth2TokenParserJWKS<>(config, userClass);
        } catch (Exception e) {
            throw new RuntimeException("internal error", e);
        }
    }

    @Override
    public Optional<U> authenticate(final String accessToken) throws AuthenticationException {
        if (accessToken == null) {
            LOG.warn("No token provided");
            return Optional.empty();
        }
        try {
            final OAuth2Token<U> token = parser.parse(accessToken);
            // A parsed token with a null principal also yields an empty result.
            return Optional.ofNullable(token.getPrincipal());
        } catch (final ExpiredJwtException ex) {
            LOG.warn("Token expired");
            return Optional.empty();
        } catch (final JwtException ex) {
            LOG.warn("Unable to verify token: ", ex);
            return Optional.empty();
        } catch (final Throwable ex) {
            throw new AuthenticationException("Unable to authenticate token", ex);
        }
    }
}
