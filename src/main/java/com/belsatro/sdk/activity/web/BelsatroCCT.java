/*
 * Opens the URL from the "intent_url" extra in a Custom Tab and then finishes. When the darkMode
 * resource boolean is set, it passes color scheme value 2. If parsing the URL throws, it logs the
 * error and finishes without launching.
 */
package com.belsatro.sdk.activity.web;

import com.belsatro.sdk.R;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

import app.core.BelsatroSettings;


import app.ui2.BaseActivity;

public class BelsatroCCT extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("intent_url");
        Uri parsedUri = null;
        try {
            parsedUri = Uri.parse(url);
        } catch (Exception e) {
            logInfoThrowable(e, "Error making uri");
            finish();
            return;
        }
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        if (BelsatroSettings.getResourceBoolean(R.bool.darkMode)) {
            builder.setColorScheme(2);
        }
        CustomTabsIntent customTabsIntent = builder.build();
        logVerbose("Launching CCT: %s", url);
        customTabsIntent.launchUrl(this, parsedUri);
        // Finishing right after launchUrl means this activity only hands off the URL and is not
        // left behind the tab.
        finish();
    }
}
