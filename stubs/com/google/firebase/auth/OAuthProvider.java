// Stand-in for com.google.firebase.auth.OAuthProvider (firebase-auth, not served): a generic OAuth
// provider ("apple.com", ...) with its scopes and custom parameters.
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OAuthProvider extends FederatedAuthProvider {

    private final String providerId;
    private final List<String> scopes;
    private final Map<String, String> customParameters;

    private OAuthProvider(Builder builder) {
        this.providerId = builder.providerId;
        this.scopes = new ArrayList<>(builder.scopes);
        this.customParameters = new HashMap<>(builder.customParameters);
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    /**
     * Package-private in this stub, so app code cannot read the provider id; in the Firebase SDK
     * getProviderId is public.
     */
    @Override
    String getProviderId() {
        return providerId;
    }

    public static class Builder {

        private final String providerId;
        private final List<String> scopes = new ArrayList<>();
        private final Map<String, String> customParameters = new HashMap<>();

        private Builder(String providerId) {
            this.providerId = providerId;
        }

        public Builder setScopes(List<String> scopes) {
            this.scopes.clear();
            this.scopes.addAll(scopes);
            return this;
        }

        public Builder addCustomParameter(String key, String value) {
            customParameters.put(key, value);
            return this;
        }

        public OAuthProvider build() {
            return new OAuthProvider(this);
        }
    }
}
