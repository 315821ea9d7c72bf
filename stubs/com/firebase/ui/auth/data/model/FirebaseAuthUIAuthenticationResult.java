// Stand-in for com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult (firebase-ui-auth,
// not usable without firebase-auth): the activity result code and the IdpResponse of a sign-in.
package com.firebase.ui.auth.data.model;

import com.firebase.ui.auth.IdpResponse;

public class FirebaseAuthUIAuthenticationResult {

    private final Integer resultCode;
    private final IdpResponse idpResponse;

    public FirebaseAuthUIAuthenticationResult(Integer resultCode, IdpResponse idpResponse) {
        this.resultCode = resultCode;
        this.idpResponse = idpResponse;
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public IdpResponse getIdpResponse() {
        return idpResponse;
    }

    @Override
    public String toString() {
        return "FirebaseAuthUIAuthenticationResult{idpResponse=" + idpResponse + ", resultCode='" + resultCode + "'}";
    }
}
