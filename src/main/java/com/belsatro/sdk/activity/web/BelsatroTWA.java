package com.belsatro.sdk.activity.web;

import com.belsatro.sdk.R;
import android.net.Uri;
import android.os.Bundle;

import app.core.BelsatroSettings;

import o.h_2;


import app.ui2.BaseActivity;

import xb.o_2;

/**
 * Like BelsatroCCT, but launches the "intent_url" extra through o_2 and closes itself right after.
 */
public class BelsatroTWA extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("intent_url");
        Uri parsedUri = null;
        // A parse exception finishes the activity before any launcher is created.
        try {
            parsedUri = Uri.parse(url);
        } catch (Exception e) {
            logInfoThrowable(e, "Error making uri");
            finish();
            return;
        }
        o_2 twaLauncher = new o_2(this);
        logVerbose("Launch TWA: %s", url);
        h_2 builder = new h_2(parsedUri);
        // builder.d(2) is applied only when the dark mode resource is true.
        if (BelsatroSettings.getResourceBoolean(R.bool.darkMode)) {
            builder.d(2);
        }
        twaLauncher.p(builder, new xb.h_2(), null, null, null);
        finish();
    }
}
