/*
 * Tints an icon by whether an editable field holds any text: muted when empty, accent otherwise,
 * checked again after every edit.
 */
package app.profile;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;

import app.core.BelsatroSettings;

class TextTintWatcher implements TextWatcher {

    private final ImageView iconView;

    TextTintWatcher(ImageView iconView) {
        this.iconView = iconView;
    }

    /**
     * Both pre-change callbacks stay empty because only the finished text decides the tint.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        Context context = BelsatroSettings.getContext();
        // Only the length matters, so a single space already counts as text and gives the accent
        // tint.
        if(editable.toString().isEmpty()) {
            iconView.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorMuted)));
        } else {
            iconView.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorAccent)));
        }
    }
}
