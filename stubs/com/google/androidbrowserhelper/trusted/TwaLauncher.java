// Stand-in for com.google.androidbrowserhelper.trusted.TwaLauncher (androidbrowserhelper, not
// served): opens the trusted web activity's url in the browser (a view intent).
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.androidbrowserhelper.trusted.splashscreens.SplashScreenStrategy;

public class TwaLauncher {

    private final Context context;

    public TwaLauncher(Context context) {
        this.context = context;
    }

    /**
     * completionCallback, when given, runs once the browser has been asked to open the url.
     */
    public void launch(TrustedWebActivityIntentBuilder twaBuilder, CustomTabsCallback customTabsCallback,
                       SplashScreenStrategy splashScreenStrategy, Runnable completionCallback,
                       FallbackStrategy fallbackStrategy) {
        Intent intent = new Intent(Intent.ACTION_VIEW, twaBuilder.getUri());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        if (completionCallback != null) {
            completionCallback.run();
        }
    }

    /**
     * How to open the url when no browser supports trusted web activities.
     */
    public interface FallbackStrategy {

        void launch(Context context, TrustedWebActivityIntentBuilder twaBuilder, String providerPackage,
                    Runnable completionCallback);
    }
}
