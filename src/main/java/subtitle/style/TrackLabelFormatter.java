package subtitle.style;

import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

import n9.w0_2;

import s7.y1_2;

/**
 * Builds a label from whichever parts are present and falls back to the UNKNOWN string when all
 * are empty.
 */
public class TrackLabelFormatter implements LabelFormatter {
    private final Resources resources;

    public TrackLabelFormatter(Resources resources) {
        this.resources = (Resources) n9.a_2.e(resources);
    }

    private String getRoleLabel(y1_2 trackFormat) {
        int i = trackFormat.F;
        // -1 and any value below 1 give no role label; 6 and 7 share the captions label.
        if (i != -1) {
            if (i >= 1) {
                switch (i) {
                    case 1:
                        return this.resources.getString(TrackLabelStrings.ROLE_MAIN);
                    case 2:
                        return this.resources.getString(TrackLabelStrings.ROLE_ALTERNATE);
                    case 6:
                    case 7:
                        return this.resources.getString(TrackLabelStrings.ROLE_CAPTIONS);
                    case 8:
                        return this.resources.getString(TrackLabelStrings.ROLE_DESCRIPTION);
                    default:
                        return this.resources.getString(TrackLabelStrings.ROLE_UNKNOWN);
                }
            }
        }
        return "";
    }

    private String getBitrateLabel(y1_2 trackFormat) {
        int i = trackFormat.o;
        // Scaled by one million: 2500000 gives 2.5.
        return i == -1 ? "" : this.resources.getString(TrackLabelStrings.BITRATE, Float.valueOf(i / 1000000.0f));
    }

    private String getLabelOrEmpty(y1_2 trackFormat) {
        return TextUtils.isEmpty(trackFormat.b) ? "" : trackFormat.b;
    }

    private String getLanguageOrLabel(y1_2 trackFormat) {
        String join = joinNonEmpty(getLanguageName(trackFormat), getSelectionFlagsLabel(trackFormat));
        return TextUtils.isEmpty(join) ? getLabelOrEmpty(trackFormat) : join;
    }

    private String getLanguageName(y1_2 trackFormat) {
        String str = trackFormat.c;
        // "und" is treated like no language.
        if (!(TextUtils.isEmpty(str) || "und".equals(str))) {
            Locale forLanguageTag = w0_2.a >= 21 ? Locale.forLanguageTag(str) : new Locale(str);
            Locale displayLocale = w0_2.L();
            String displayName = forLanguageTag.getDisplayName(displayLocale);
            if (TextUtils.isEmpty(displayName)) {
                return "";
            }
            try {
                // Uppercases the whole first code point, so a surrogate pair is never split.
                int offsetByCodePoints = displayName.offsetByCodePoints(0, 1);
                return displayName.substring(0, offsetByCodePoints).toUpperCase(displayLocale) + displayName.substring(offsetByCodePoints);
            } catch (IndexOutOfBoundsException unused) {
                return displayName;
            }

        }
        return "";
    }

    private String getResolutionLabel(y1_2 trackFormat) {
        int i = trackFormat.x;
        int i2 = trackFormat.y;
        // Both values must be known; if either is -1, the label is omitted.
        return (i == -1 || i2 == -1) ? "" : this.resources.getString(TrackLabelStrings.RESOLUTION, Integer.valueOf(i), Integer.valueOf(i2));
    }

    private String getSelectionFlagsLabel(y1_2 trackFormat) {
        String str = (trackFormat.e & 2) != 0 ? this.resources.getString(TrackLabelStrings.FLAG_FORCED) : "";
        if ((trackFormat.e & 4) != 0) {
            str = joinNonEmpty(str, this.resources.getString(TrackLabelStrings.FLAG_AUTOSELECT));
        }
        if ((trackFormat.e & 8) != 0) {
            str = joinNonEmpty(str, this.resources.getString(TrackLabelStrings.FLAG_OTHER));
        }
        // Mask 1088 is 64 + 1024; either bit adds the accessibility label.
        return (trackFormat.e & 1088) != 0 ? joinNonEmpty(str, this.resources.getString(TrackLabelStrings.FLAG_ACCESSIBILITY)) : str;
    }

    private static int getTrackKind(y1_2 trackFormat) {
        int trackType = n9.x_2.i(trackFormat.s);
        if (trackType != -1) {
            return trackType;
        }
        // Returns 2 or 1 from these checks in order, and -1 when none match.
        return n9.x_2.k(trackFormat.p) != null ? 2 : n9.x_2.b(trackFormat.p) != null ? 1 : (trackFormat.x != -1 || trackFormat.y != -1) ? 2 : (trackFormat.F != -1 || trackFormat.G != -1) ? 1 : -1;
    }

    /**
     * Skips empty parts; a null part throws. Parts are joined with the SEPARATOR string.
     */
    private String joinNonEmpty(String... strArr) {
        StringBuilder sb = new StringBuilder();
        for (String str : strArr) {
            if (str.length() > 0) {
                if (TextUtils.isEmpty(sb)) {
                    sb = new StringBuilder(str);
                } else {
                    sb = new StringBuilder(this.resources.getString(TrackLabelStrings.SEPARATOR, sb, str));
                }
            }
        }
        return sb.toString();
    }

    @Override // subtitle.style.LabelFormatter
    public String format(y1_2 trackFormat) {
        String joinNonEmpty;
        int trackKind = getTrackKind(trackFormat);
        if (trackKind == 2) {
            joinNonEmpty = joinNonEmpty(getSelectionFlagsLabel(trackFormat), getResolutionLabel(trackFormat), getBitrateLabel(trackFormat));
        } else if (trackKind == 1) {
            joinNonEmpty = joinNonEmpty(getLanguageOrLabel(trackFormat), getRoleLabel(trackFormat), getBitrateLabel(trackFormat));
        } else {
            // Kinds other than 1 and 2 get only the language or label text.
            joinNonEmpty = getLanguageOrLabel(trackFormat);
        }
        return joinNonEmpty.length() == 0 ? this.resources.getString(TrackLabelStrings.UNKNOWN) : joinNonEmpty;
    }
}
