/*
 * Pairs a token with a nullable Long expiry; the no-argument constructor sets both null, so
 * unboxing expired can throw.
 */
package app.model;

public class AuthToken {

    private static final long serialVersionUID = 1L;
    public final String token;
    public final Long expired;

    public AuthToken() {
        this.token = null;
        this.expired = null;
    }

    public AuthToken(String token, Long expired) {
        this.token = token;
        this.expired = expired;
    }
}
