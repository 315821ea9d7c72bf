/*
 * Asks the Google Play services hint picker for a phone number and publishes the choice through
 * the view model's result. requestPhoneHint posts a failure that carries the picker's
 * PendingIntent and RC_HINT, so the observer can launch the picker. The activity result must then
 * be passed to onHintResult. That method formats the picked number for the current country and
 * posts it as a success.
 */
package app.phone;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.firebase.ui.auth.data.model.PendingIntentRequiredException;
import com.firebase.ui.auth.data.model.PhoneNumber;
import com.firebase.ui.auth.data.model.Resource;
import com.firebase.ui.auth.util.data.PhoneNumberUtils;
import com.firebase.ui.auth.viewmodel.AuthViewModelBase;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.HintRequest;

public class PhoneHintViewModel extends AuthViewModelBase<PhoneNumber> {

    public static final int RC_HINT = 101;

    public PhoneHintViewModel(Application application) {
        super(application);
    }

    public void requestPhoneHint() {
        HintRequest hintRequest = new HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build();

        PendingIntent pendingIntent = Credentials.getClient(getApplication())
                .getHintPickerIntent(hintRequest);

        // This failure is a signal rather than an error: the PendingIntentRequiredException
        // carries the intent that the UI must start for a result with RC_HINT.
        setResult(Resource.forFailure(new PendingIntentRequiredException(pendingIntent, RC_HINT)));
    }

    public void onHintResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a picker that did not return RESULT_OK, is ignored and posts
        // nothing.
        if (requestCode == RC_HINT && resultCode == Activity.RESULT_OK) {
            Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
            String rawNum = credential.getId();
            String num = PhoneNumberUtils.formatUsingCurrentCountry(rawNum, getApplication());
            // When formatUsingCurrentCountry returns null, no result is posted.
            if (num == null) {
                return;
            }

            setResult(Resource.forSuccess(PhoneNumberUtils.getPhoneNumber(num)));
        }
    }
}
