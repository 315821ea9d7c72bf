/*
 * Launches the "intent_url" extra as a Trusted Web Activity, using a
 * TrustedWebActivityIntentBuilder and a TwaLauncher. A URL whose parsing throws is logged, and the
 * activity finishes without launching. The darkMode resource boolean selects color scheme value 2,
 * as in BelsatroCCT.
 */
package com.belsatro.sdk.activity.web;

import com.belsatro.sdk.R;
import android.net.Uri;
import android.os.Bundle;

import app.core.BelsatroSettings;

import androidx.browser.trusted.TrustedWebActivityIntentBuilder;


import app.ui2.BaseActivity;

import com.google.androidbrowserhelper.trusted.TwaLauncher;

/**
 * Like BelsatroCCT, but launches the "intent_url" extra through o_2 and closes itself right after.
 */
public class BelsatroTWA extends BaseActivity {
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
        TwaLauncher twaLauncher = new TwaLauncher(this);
        logVerbose("Launch TWA: %s", url);
        TrustedWebActivityIntentBuilder builder = new TrustedWebActivityIntentBuilder(parsedUri);
        if (BelsatroSettings.getResourceBoolean(R.bool.darkMode)) {
            builder.setColorScheme(2);
        }
        // Passes a fresh QualityEnforcer and null for the three remaining arguments; finish()
        // follows immediately.
        twaLauncher.launch(builder, new com.google.androidbrowserhelper.trusted.QualityEnforcer(), null, null, null);
        finish();
    }
}
