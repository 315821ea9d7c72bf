// Stand-in for com.google.firebase.auth.PhoneAuthCredential (firebase-auth, not served): the
// credential of a verified phone number. Phone sign-in is not available here, so none is made.
package com.google.firebase.auth;

public class PhoneAuthCredential {

    PhoneAuthCredential() {
    }
}
