/*
 * Click handler that flips an EditText between hidden and visible password input and plays a
 * matching animated icon on an ImageView, tinting it with the configured colour. Both views are
 * held weakly, so a click does nothing once either of them has been collected. The short
 * constructor uses the same colour for both states.
 */
package app.screens;

import com.belsatro.sdk.R;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;


public class PasswordToggle implements View.OnClickListener {
    private final WeakReference viewRef;
    private final WeakReference textRef;
    private Integer shown;
    private Integer hidden;

    public PasswordToggle(ImageView view, EditText text) {
        this(view, text, Integer.valueOf(ContextCompat.getColor(text.getContext(), R.color.passwordToggleColor)), Integer.valueOf(ContextCompat.getColor(text.getContext(), R.color.passwordToggleColor)));
    }

    public PasswordToggle(ImageView view, EditText text, Integer shown, Integer hidden) {
        this.viewRef = new WeakReference(view);
        this.textRef = new WeakReference(text);
        this.shown = shown;
        this.hidden = hidden;
    }

    @Override
    public void onClick(View view) {
        ImageView v = (ImageView)this.viewRef.get();
        EditText et = (EditText)this.textRef.get();
        if (v != null && et != null) {
            // The cursor is saved here and restored at the end, since changing the input type and
            // typeface can move it.
            int cursor = et.getSelectionEnd();
            // 0x90 is the visible-password variation, 0x80 the hidden one
            boolean passwordVisible = (et.getInputType() & 144) == 144;
            if (passwordVisible) {
                // XOR clears both bits of 0x90, then 0x80 is set; for example, input type 0x91
                // becomes 0x81.
                et.setInputType(et.getInputType() ^ 144 | 128);
                v.setImageResource(R.drawable.hidePasswordAnimation);
                if (this.shown != null) {
                    v.setColorFilter(this.shown.intValue());
                }

                ((AnimationDrawable)v.getDrawable()).start();
            } else {
                // For example, 0x81 becomes 0x91, the visible-password variation.
                et.setInputType(et.getInputType() | 144);
                v.setImageResource(R.drawable.showPasswordAnimation);
                ((AnimationDrawable)v.getDrawable()).start();
                if (this.hidden != null) {
                    v.setColorFilter(this.hidden.intValue());
                }
            }

            // Resets the typeface after each switch so both states use sans-serif.
            et.setTypeface(Typeface.SANS_SERIF);
            et.setSelection(cursor);
        }

    }
}
