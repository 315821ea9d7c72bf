// Stand-in for com.firebase.ui.auth.data.model.PhoneNumber (firebase-ui-auth, not usable without
// firebase-auth): a phone number split into its national number and country calling code.
package com.firebase.ui.auth.data.model;

public final class PhoneNumber {

    private final String phoneNumber;
    private final String countryCode;

    public PhoneNumber(String phoneNumber, String countryCode) {
        this.phoneNumber = phoneNumber;
        this.countryCode = countryCode;
    }
}
