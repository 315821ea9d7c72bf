/*
 * Contract for turning a track Format into a display string.
 */
package subtitle.style;

import com.google.android.exoplayer2.Format;

public interface LabelFormatter {
    String format(Format trackFormat);
}
