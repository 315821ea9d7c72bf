// Stand-in for com.google.firebase.auth.FederatedAuthProvider (firebase-auth, not served): a
// provider signed in to through the provider's own web flow.
package com.google.firebase.auth;

public abstract class FederatedAuthProvider {

    abstract String getProviderId();
}
