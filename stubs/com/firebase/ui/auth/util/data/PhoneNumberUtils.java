// Stand-in for com.firebase.ui.auth.util.data.PhoneNumberUtils (firebase-ui-auth, not usable without
// firebase-auth): E.164 phone numbers, worked out with the platform's android.telephony.PhoneNumberUtils.
package com.firebase.ui.auth.util.data;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.firebase.ui.auth.data.model.PhoneNumber;

import java.util.Locale;

public final class PhoneNumberUtils {

    private PhoneNumberUtils() {
    }

    /**
     * The number in E.164 form ("+" country code, national number): a local number takes the calling
     * code of the device's country (its SIM's, else its locale's). Null when it is no valid number.
     */
    public static String formatUsingCurrentCountry(String phoneNumber, Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = telephony != null ? telephony.getSimCountryIso() : null;
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = Locale.getDefault().getCountry();
        }
        return android.telephony.PhoneNumberUtils.formatNumberToE164(phoneNumber, countryIso.toUpperCase(Locale.ROOT));
    }

    /**
     * Splits an E.164 number into its country calling code and national number (the calling code is
     * the first group of the number's international format, "+44 20 ..."). Null when it is no valid
     * number.
     */
    public static PhoneNumber getPhoneNumber(String providedPhoneNumber) {
        String international = android.telephony.PhoneNumberUtils.formatNumber(providedPhoneNumber, "ZZ");
        if (international == null || !international.startsWith("+") || international.indexOf(' ') < 0) {
            return null;
        }
        String countryCode = international.substring(1, international.indexOf(' '));
        return new PhoneNumber(providedPhoneNumber.substring(1 + countryCode.length()), countryCode);
    }
}
