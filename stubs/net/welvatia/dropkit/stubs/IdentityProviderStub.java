/*
 * Stand-in for an OAuth2 identity provider (a sign-in service, not rebuilt here), used by the
 * tests and the example: it serves the public half of its own RSA key as a JWKS over HTTP on
 * 127.0.0.1 and issues access tokens signed with the private half.
 */
package net.welvatia.dropkit.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Jwks;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

public class IdentityProviderStub {

    /**
     * Key id of every stand-in's key, so a token of another stand-in names the key it isn't
     * signed with
     */
    public static final String KEY_ID = "stub-key";

    /**
     * Issuer claim of the tokens
     */
    public static final String ISSUER = "identity-provider-stub";

    private final KeyPair keyPair = Jwts.SIG.RS256.keyPair().build();

    private final HttpServer server;

    /**
     * Starts serving the JWKS at a free port.
     *
     * @throws IOException if the server can't start
     */
    public IdentityProviderStub() throws IOException {
        final byte[] jwks = new ObjectMapper().writeValueAsBytes(Jwks.set()
                .add(Jwks.builder().key((RSAPublicKey) this.keyPair.getPublic()).id(KEY_ID).build()).build());
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/jwks", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, jwks.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(jwks);
            }
        });
        this.server.start();
    }

    public String getJwksUrl() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/jwks";
    }

    /**
     * @param subject the user name; an empty or blank one gives a token without a subject
     * @param expiry when the token expires
     * @return the signed token
     */
    public String issueToken(final String subject, final Date expiry) {
        return Jwts.builder().header().keyId(KEY_ID).and()
                .subject(subject).issuer(ISSUER).expiration(expiry)
                .signWith(this.keyPair.getPrivate()).compact();
    }

    public void stop() {
        this.server.stop(0);
    }
}
