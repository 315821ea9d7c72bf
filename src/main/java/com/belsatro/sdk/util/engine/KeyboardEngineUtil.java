/*
 * Static helpers that show or hide the soft keyboard through the system InputMethodManager;
 * engines implementing KeyboardUtilEngine delegate here and pass themselves. Each helper looks the
 * manager up from the given view's or activity's context and skips the input call when it is null.
 */
package com.belsatro.sdk.util.engine;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public abstract class KeyboardEngineUtil {

    public static void hideKeyboard(KeyboardUtilEngine engine, View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flag 0 requests a plain hide for the window that owns the view's token.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void openKeyboard(KeyboardUtilEngine engine, Activity activity) {
        if (activity == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED with HIDE_IMPLICIT_ONLY toggles the keyboard: it opens when hidden and
        // closes when shown.
        if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void toggleKeyboard(KeyboardUtilEngine engine, View view, boolean show) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            // Focus comes first because the input method shows only for the focused view.
            view.requestFocus();

            if (imm != null) {
                imm.showSoftInput(view, 0);
            }
        } else {
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
