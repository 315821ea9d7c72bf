// Stand-in for com.google.firebase.auth.GetTokenResult (firebase-auth, not served): an ID token of
// the signed-in user.
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
