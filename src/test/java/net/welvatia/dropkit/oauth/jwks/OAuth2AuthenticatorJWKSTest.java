/*
 * Checks that the authenticator yields the user of a token signed by its own provider, with the
 * subclass's extra claim mapped. It yields nothing for tokens signed by another provider, expired
 * tokens, tokens without a subject, or null. One provider and authenticator serve all tests.
 */
package net.welvatia.dropkit.oauth.jwks;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import net.welvatia.dropkit.oauth.models.User;
import net.welvatia.dropkit.oauth.token.OAuth2TokenConfig;
import net.welvatia.dropkit.stubs.IdentityProviderStub;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OAuth2AuthenticatorJWKSTest {

    /**
     * Also maps the issuer claim, showing that a subclass's claims are read into the class given
     * to the authenticator.
     */
    public static class IssuedUser extends User {
        @JsonProperty("iss")
        public String issuer;
    }

    private static IdentityProviderStub provider;
    private static OAuth2AuthenticatorJWKS<IssuedUser> authenticator;

    @BeforeClass
    public static void setUp() throws Exception {
        provider = new IdentityProviderStub();
        authenticator = new OAuth2AuthenticatorJWKS<>(config(provider.getJwksUrl()), IssuedUser.class);
    }

    @AfterClass
    public static void tearDown() {
        provider.stop();
    }

    private static OAuth2TokenConfig config(String jwksUrl) {
        final OAuth2TokenConfig config = new OAuth2TokenConfig();
        config.setJwksUrl(jwksUrl);
        return config;
    }

    private static Date inMinutes(int minutes) {
        // The long constant keeps the product from overflowing int; -1 gives an expiry one minute
        // ago.
        return new Date(System.currentTimeMillis() + minutes * 60000L);
    }

    @Test
    public void validTokenGivesItsUser() throws Exception {
        final IssuedUser user = authenticator.authenticate(provider.issueToken("alice", inMinutes(5))).get();

        assertThat(user.getName()).isEqualTo("alice");
        assertThat(user.issuer).isEqualTo(IdentityProviderStub.ISSUER);
    }

    @Test
    public void unverifiedTokensGiveNoUser() throws Exception {
        // Same key id but its own key pair, so the lookup by key id succeeds and only the
        // signature fails to verify.
        final IdentityProviderStub other = new IdentityProviderStub();
        try {
            assertThat(authenticator.authenticate(other.issueToken("alice", inMinutes(5)))).isEmpty();
        } finally {
            other.stop();
        }
        assertThat(authenticator.authenticate(provider.issueToken("alice", inMinutes(-1)))).isEmpty();
        // An empty name gives a token without a subject.
        assertThat(authenticator.authenticate(provider.issueToken("", inMinutes(5)))).isEmpty();
        assertThat(authenticator.authenticate(null)).isEmpty();
    }

    @Test
    public void unreachableJwksFailsConstruction() {
        // The provider serves only /jwks, so this path gets a 404 instead of a key set.
        final String url = provider.getJwksUrl().replace("/jwks", "/missing");
        assertThatThrownBy(() -> new OAuth2AuthenticatorJWKS<>(config(url), User.class)).isInstanceOf(RuntimeException.class);
    }
}
