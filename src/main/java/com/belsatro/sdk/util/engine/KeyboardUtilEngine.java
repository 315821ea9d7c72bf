package com.belsatro.sdk.util.engine;

import android.app.Activity;
import android.view.View;

/**
 * Keyboard handling shared by the text engines. The implementations hand each call to
 * KeyboardEngineUtil.
 */
public interface KeyboardUtilEngine {

    void toggleKeyboard(View view, boolean show);

    void openKeyboard(Activity activity);

    void hideKeyboard(View view);
}
