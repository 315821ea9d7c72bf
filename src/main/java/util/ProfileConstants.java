/*
 * Groups profile constants: a Gender enum pairing a display string resource with the value stored
 * as data, and a fixed image size of 720 by 420.
 */
package util;

import com.belsatro.sdk.R;
import app.resources2.StringRes;

public abstract class ProfileConstants {

    public enum Gender {
        NO_GENDER_SELECTED(R.string.gender_not_chosen, "not_chosen"),
        FEMALE(R.string.gender_female, "female"),
        MALE(R.string.gender_male, "male"),
        OTHER(R.string.gender_other, "other");

        public final int labelRes;
        public final String value;

        Gender(int labelId, String value) {
            this.labelRes = labelId;
            this.value = value;
        }

        /**
         * Maps a stored value back to a Gender. null, unknown and differently cased strings such
         * as "Male" all fall back to NO_GENDER_SELECTED.
         */
        public static Gender fromValue(String value) {
            // null is replaced because a switch on a null String throws NullPointerException.
            switch (value != null ? value : "") {
                case "female":
                    return FEMALE;
                case "male":
                    return MALE;
                case "other":
                    return OTHER;
                case "not_chosen":
                    return NO_GENDER_SELECTED;
            }

            return NO_GENDER_SELECTED;
        }
    }

    public static final Integer imageWidth = 720;
    public static final Integer imageHeight = 420;

}
