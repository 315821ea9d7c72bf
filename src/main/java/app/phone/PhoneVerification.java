package app.phone;

import com.google.firebase.auth.PhoneAuthCredential;

/**
 * Immutable holder for a phone number, its Firebase PhoneAuthCredential, and whether verification
 * completed automatically, with value equality over all three fields.
 */
public final class PhoneVerification {
    private final String number;
    private final PhoneAuthCredential credential;
    private final boolean autoVerified;

    public PhoneVerification(
            String number, PhoneAuthCredential credential, boolean autoVerified) {
        this.number = number;
        this.credential = credential;
        this.autoVerified = autoVerified;
    }

    public PhoneAuthCredential getCredential() {
        return credential;
    }

    public String getNumber() {
        return number;
    }

    public boolean isAutoVerified() {
        return autoVerified;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PhoneVerification that = (PhoneVerification) obj;
        return autoVerified == that.autoVerified &&
                number.equals(that.number) &&
                credential.equals(that.credential);
    }

    @Override
    public int hashCode() {
        // Combines the fields with the multiplier 31: for number hash h and credential hash c, an
        // auto-verified instance gives 961h + 31c + 1. This uses the same three fields that equals
        // compares.
        int result = number.hashCode();
        result = 31 * result + credential.hashCode();
        result = 31 * result + (autoVerified ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // The labels use m-prefixed names that differ from the field names.
        return "PhoneVerification{" +
                "mNumber='" + number + '\'' +
                ", mCredential=" + credential +
                ", mIsAutoVerified=" + autoVerified +
                '}';
    }
}
