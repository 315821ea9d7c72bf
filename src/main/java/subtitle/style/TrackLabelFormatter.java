/*
 * Builds a readable label for a media track from its Format. format classifies the track with
 * getTrackKind and gathers pieces for that kind. For kind 2 these are role flags, resolution and
 * bitrate; for kind 1, language or label, channel layout and bitrate; otherwise, language or label
 * only. joinNonEmpty merges the non-empty pieces, and an empty result becomes the unknown-track
 * string.
 */
package subtitle.style;

import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ui.R;

public class TrackLabelFormatter implements LabelFormatter {
    private final Resources resources;

    public TrackLabelFormatter(Resources resources) {
        this.resources = (Resources) Assertions.checkNotNull(resources);
    }

    /**
     * The label depends only on channelCount. 1 gives mono, 2 stereo, 6 or 7 five-point-one, 8
     * seven-point-one, and any other positive count generic surround, so 3 channels yield
     * surround. -1 or a count below 1 gives an empty string.
     */
    private String getRoleLabel(Format trackFormat) {
        int i = trackFormat.channelCount;
        if (i != -1) {
            if (i >= 1) {
                switch (i) {
                    case 1:
                        return this.resources.getString(R.string.exo_track_mono);
                    case 2:
                        return this.resources.getString(R.string.exo_track_stereo);
                    case 6:
                    case 7:
                        return this.resources.getString(R.string.exo_track_surround_5_point_1);
                    case 8:
                        return this.resources.getString(R.string.exo_track_surround_7_point_1);
                    default:
                        return this.resources.getString(R.string.exo_track_surround);
                }
            }
        }
        return "";
    }

    private String getBitrateLabel(Format trackFormat) {
        int i = trackFormat.bitrate;
        // Bitrate is passed in megabits as a float, so 128000 becomes 0.128 for the format string;
        // -1 means unknown and yields nothing.
        return i == -1 ? "" : this.resources.getString(R.string.exo_track_bitrate, Float.valueOf(i / 1000000.0f));
    }

    private String getLabelOrEmpty(Format trackFormat) {
        return TextUtils.isEmpty(trackFormat.label) ? "" : trackFormat.label;
    }

    private String getLanguageOrLabel(Format trackFormat) {
        String join = joinNonEmpty(getLanguageName(trackFormat), getSelectionFlagsLabel(trackFormat));
        // The Format's own label is used only when neither a language name nor any role label is
        // available.
        return TextUtils.isEmpty(join) ? getLabelOrEmpty(trackFormat) : join;
    }

    private String getLanguageName(Format trackFormat) {
        String str = trackFormat.language;
        // Empty tags and "und" are treated as having no language.
        if (!(TextUtils.isEmpty(str) || "und".equals(str))) {
            Locale forLanguageTag = Util.SDK_INT >= 21 ? Locale.forLanguageTag(str) : new Locale(str);
            Locale displayLocale = Util.getDefaultDisplayLocale();
            String displayName = forLanguageTag.getDisplayName(displayLocale);
            if (TextUtils.isEmpty(displayName)) {
                return "";
            }
            try {
                // The offset is one code point, so a first letter stored as a surrogate pair is
                // uppercased whole with the display locale's casing rules. If offsetting throws,
                // the name is returned unchanged.
                int offsetByCodePoints = displayName.offsetByCodePoints(0, 1);
                return displayName.substring(0, offsetByCodePoints).toUpperCase(displayLocale) + displayName.substring(offsetByCodePoints);
            } catch (IndexOutOfBoundsException unused) {
                return displayName;
            }

        }
        return "";
    }

    private String getResolutionLabel(Format trackFormat) {
        int i = trackFormat.width;
        int i2 = trackFormat.height;
        return (i == -1 || i2 == -1) ? "" : this.resources.getString(R.string.exo_track_resolution, Integer.valueOf(i), Integer.valueOf(i2));
    }

    private String getSelectionFlagsLabel(Format trackFormat) {
        // Each set role bit appends its label in a fixed order, so bits 2 and 8 together give the
        // alternate label, then the commentary label. Any bit in the 1088 mask adds the
        // closed-captions label.
        String str = (trackFormat.roleFlags & 2) != 0 ? this.resources.getString(R.string.exo_track_role_alternate) : "";
        if ((trackFormat.roleFlags & 4) != 0) {
            str = joinNonEmpty(str, this.resources.getString(R.string.exo_track_role_supplementary));
        }
        if ((trackFormat.roleFlags & 8) != 0) {
            str = joinNonEmpty(str, this.resources.getString(R.string.exo_track_role_commentary));
        }
        return (trackFormat.roleFlags & 1088) != 0 ? joinNonEmpty(str, this.resources.getString(R.string.exo_track_role_closed_captions)) : str;
    }

    private static int getTrackKind(Format trackFormat) {
        // The sample MIME type decides first. Only when it gives -1 do the fallbacks run, in
        // order: a video codec string gives 2, an audio codec string 1, a known width or height 2,
        // a known channel count or sample rate 1, else -1.
        int trackType = MimeTypes.getTrackType(trackFormat.sampleMimeType);
        if (trackType != -1) {
            return trackType;
        }
        return MimeTypes.getVideoMediaMimeType(trackFormat.codecs) != null ? 2 : MimeTypes.getAudioMediaMimeType(trackFormat.codecs) != null ? 1 : (trackFormat.width != -1 || trackFormat.height != -1) ? 2 : (trackFormat.channelCount != -1 || trackFormat.sampleRate != -1) ? 1 : -1;
    }

    private String joinNonEmpty(String... strArr) {
        StringBuilder sb = new StringBuilder();
        for (String str : strArr) {
            // Empty pieces are skipped. The first non-empty piece starts the result and each later
            // one is merged with it through the list format, so A, B, C become list(list(A, B),
            // C).
            if (str.length() > 0) {
                if (TextUtils.isEmpty(sb)) {
                    sb = new StringBuilder(str);
                } else {
                    sb = new StringBuilder(this.resources.getString(R.string.exo_item_list, sb, str));
                }
            }
        }
        return sb.toString();
    }

    @Override // subtitle.style.LabelFormatter
    public String format(Format trackFormat) {
        String joinNonEmpty;
        int trackKind = getTrackKind(trackFormat);
        if (trackKind == 2) {
            joinNonEmpty = joinNonEmpty(getSelectionFlagsLabel(trackFormat), getResolutionLabel(trackFormat), getBitrateLabel(trackFormat));
        } else if (trackKind == 1) {
            joinNonEmpty = joinNonEmpty(getLanguageOrLabel(trackFormat), getRoleLabel(trackFormat), getBitrateLabel(trackFormat));
        } else {
            joinNonEmpty = getLanguageOrLabel(trackFormat);
        }
        // When every piece is empty, the unknown-track string is returned in place of an empty
        // label.
        return joinNonEmpty.length() == 0 ? this.resources.getString(R.string.exo_track_unknown) : joinNonEmpty;
    }
}
