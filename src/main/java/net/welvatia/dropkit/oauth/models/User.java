package net.welvatia.dropkit.oauth.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.security.Principal;

/**
 * The authenticated user, built from the claims of its access token. Subclasses may map claims
 * of their own; claims that aren't mapped are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Principal {

    /**
     * The token's subject
     */
    @JsonProperty("sub")
    private String name;

    /**
     * Only Jackson sets the field, from the sub claim; a User made with new has a null name.
     */
    @Override
    public String getName() {
        return this.name;
    }
}
