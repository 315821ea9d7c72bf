// Stand-in for com.google.firebase.auth.UserInfo (firebase-auth, not served): one identity provider
// linked to an account.
package com.google.firebase.auth;

public interface UserInfo {

    String getProviderId();
}
