package app.databinding.adapter;

import android.widget.TextView;

/**
 * Binding adapter for plain text values of the data-binding layouts.
 */
public final class TextBindingAdapter {

    private TextBindingAdapter() {
    }

    /**
     * The title as plain text. Null clears the view.
     */
    public static void setTitle(TextView view, String title) {
        view.setText(title);
    }
}
