// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth, not served): an account kept in
// memory by FirebaseAuth. Its ID token is an unsigned JWT ("alg":"none") whose claims name the
// account (sub/user_id, email, firebase.sign_in_provider), tell when it signed in (auth_time) and
// expire an hour after the token was made.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class FirebaseUser implements UserInfo {

    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private final String uid;
    private final String email;
    private final String signInProvider;

    private long authTime;
    private String idToken;
    private long idTokenExpiry;

    FirebaseUser(String uid, String email, String signInProvider) {
        this.uid = uid;
        this.email = email;
        this.signInProvider = signInProvider;
    }

    /**
     * A new sign-in: later tokens carry its time.
     */
    synchronized void onSignIn() {
        authTime = System.currentTimeMillis() / 1000;
        idToken = null;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public boolean isAnonymous() {
        return "anonymous".equals(signInProvider);
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    /**
     * The linked identities: "password" for an e-mail account, none for an anonymous one.
     */
    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> providers = new ArrayList<>();
        if (!isAnonymous()) {
            providers.add(() -> signInProvider);
        }
        return providers;
    }

    /**
     * A cached token is returned until it expires, unless forceRefresh asks for a new one.
     */
    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        long now = System.currentTimeMillis() / 1000;
        if (forceRefresh || idToken == null || now >= idTokenExpiry) {
            try {
                JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
                JSONObject claims = new JSONObject()
                        .put("sub", uid)
                        .put("user_id", uid)
                        .put("auth_time", authTime)
                        .put("iat", now)
                        .put("exp", now + TOKEN_LIFETIME_SECONDS)
                        .put("firebase", new JSONObject().put("sign_in_provider", signInProvider));
                if (email != null) {
                    claims.put("email", email);
                }
                idToken = encode(header) + "." + encode(claims) + ".";
                idTokenExpiry = now + TOKEN_LIFETIME_SECONDS;
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(new GetTokenResult(idToken));
    }

    private static String encode(JSONObject json) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
