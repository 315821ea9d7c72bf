/*
 * Wraps a purchase token string that can only be created through TokenBuilder. The private
 * constructor and private setter leave build as the only way to set the token, so it stays fixed
 * afterwards.
 */
package billing;

import androidx.annotation.NonNull;

public final class PurchaseToken {

    private String token;

    private PurchaseToken() {

    }

    public String getToken() {
        return token;
    }

    public static final class TokenBuilder {

        public PurchaseToken build() {
            // A null token throws IllegalArgumentException, so every built instance holds a
            // non-null token.
            if (token == null) throw new IllegalArgumentException("Purchase token must be set");
            PurchaseToken purchaseToken = new PurchaseToken();
            purchaseToken.setToken(token);
            return purchaseToken;
        }

        public TokenBuilder setToken(String token) {
            this.token = token;
            return this;
        }

        private String token;

    }

    public static TokenBuilder builder() {
        return new TokenBuilder();
    }

    /**
     * Private, so it is reached only from TokenBuilder.build after the null check.
     */
    private void setToken(@NonNull String token) {
        this.token = token;
    }

}
