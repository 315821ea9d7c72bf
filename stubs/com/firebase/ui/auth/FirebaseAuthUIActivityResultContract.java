// Stand-in for com.firebase.ui.auth.FirebaseAuthUIActivityResultContract (firebase-ui-auth, not
// usable without firebase-auth). No sign-in UI is there to start, so the contract answers at once:
// the result is RESULT_CANCELED with a PROVIDER_ERROR naming the providers that are not available.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;

public class FirebaseAuthUIActivityResultContract
        extends ActivityResultContract<Intent, FirebaseAuthUIAuthenticationResult> {

    @Override
    public Intent createIntent(Context context, Intent input) {
        return input;
    }

    @Override
    public SynchronousResult<FirebaseAuthUIAuthenticationResult> getSynchronousResult(Context context, Intent input) {
        FirebaseUiException error = new FirebaseUiException(ErrorCodes.PROVIDER_ERROR,
                "Sign-in with " + input.getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS) + " is not available");
        Intent result = new IdpResponse(error).toIntent();
        return new SynchronousResult<>(parseResult(Activity.RESULT_CANCELED, result));
    }

    @Override
    public FirebaseAuthUIAuthenticationResult parseResult(int resultCode, Intent intent) {
        return new FirebaseAuthUIAuthenticationResult(resultCode, IdpResponse.fromResultIntent(intent));
    }
}
