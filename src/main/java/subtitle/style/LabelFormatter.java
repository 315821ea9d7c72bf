package subtitle.style;

import s7.y1_2;

/**
 * Turns a track format into its display label.
 */
public interface LabelFormatter {
    String format(y1_2 trackFormat);
}
