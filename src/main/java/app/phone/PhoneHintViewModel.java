package app.phone;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.firebase.ui.auth.viewmodel.a_2;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;

import o6.h_2;

import u9.c_2;

public class PhoneHintViewModel extends a_2 {

    /**
     * Request code for the hint flow. onHintResult ignores any result with a different code.
     */
    public static final int RC_HINT = 101;

    public PhoneHintViewModel(Application application) {
        super(application);
    }

    public void requestPhoneHint() {
        HintRequest hintRequest = new HintRequest.a_2()
                .c(true)
                .a();

        PendingIntent pendingIntent = c_2.b(f())
                .e(hintRequest);

        k(h_2.a(new o6.e_2(pendingIntent, RC_HINT)));
    }

    public void onHintResult(int requestCode, int resultCode, Intent data) {
        // A cancelled hint, or any result other than RESULT_OK, does nothing.
        if (requestCode == RC_HINT && resultCode == Activity.RESULT_OK) {
            Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
            String rawNum = credential.R();
            String num = v6.f_2.c(rawNum, f());
            // When v6.f_2.c returns null, no result is posted.
            if (num == null) {
                return;
            }

            k(h_2.c(v6.f_2.l(num)));
        }
    }
}
