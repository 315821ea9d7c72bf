/*
 * Interstitial screen that loads another app's configuration by key and then hands over to it.
 * onCreate binds the views, records an analytics event and starts loading. The loader's listener
 * passes the data through applyAppData to showAppSplash, which shows the app name and a splash
 * image and stores the start screen key. About 1.2 seconds later it calls launchOtherApp to start
 * that screen and close this activity. Until data with a default navigation item arrives, the
 * spinner stays visible and nothing is launched.
 */
package com.belsatro.studio.content;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.content.BelsatroContentClickListener;
import app.core.BelsatroSettings;
import com.belsatro.sdk.R;
import app.resources2.CacheHelpers;
import app.ui2.BaseActivity;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroSplashData;
import com.belsatro.sdk.db.realm.model.app.BelsatroToolbarData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import events.WorkService;

import java.util.concurrent.TimeUnit;

public class BelsatroOtherAppLaunchActivity extends BaseActivity
{

    private View progressView;
    private TextView titleView;
    private ImageView splashImage;

    private String getIntentAppKey()
    {
        // A missing extra becomes "-", so both the analytics tag and the loader always get a
        // non-null key.
        String key = getIntent().getStringExtra("intent_app_key");
        return key == null ? "-" : key;
    }

    private void applyAppData(BelsatroAppData data)
    {
        if(data == null)
            return;
        showAppSplash(data);
    }

    private void launchOtherApp(String appKey)
    {
        Intent intent = new BelsatroContentClickListener()
                .setOpaque(true)
                .setScreenKey(appKey)
                .createIntent(this);
        if(intent != null)
            ContextCompat.startActivity(this, intent, null);
        // finish runs even when no intent was built, so the screen closes instead of staying on
        // the splash.
        finish();
    }

    private void trackLaunch()
    {
        BelsatroAnalytic.create("app")
            .addTags("open")
            .addString("key", getIntentAppKey())
            .send();
    }

    private void showAppSplash(BelsatroAppData data)
    {
        if(data == null || data.getDefault_nav_item() == null)
            return;

        progressView.setVisibility(View.GONE);
        String screenKey = data.getDefault_nav_item().getScreen_key();
        BelsatroSettings.getStartSettings().setStartScreenKey(screenKey);
        titleView.setText(data.getApp_name());
        titleView.setVisibility(View.VISIBLE);

        BelsatroSplashData splashData = data.getSplash_screen();
        if(splashData != null)
        {
            // The image falls back from the splash image to the app image and then to the toolbar
            // image. If all are null, the colour placeholder set in onCreate stays.
            BelsatroImageData imageData = splashData.getImage();
            if(imageData == null)
                imageData = data.getImage();

            if(imageData == null)
            {
                BelsatroToolbarData toolbarData = data.getToolbar();
                if(toolbarData != null)
                    imageData = toolbarData.getImage();
            }

            if(imageData != null)
            {
                imageData.getImageChooser()
                        .into(splashImage);
            }
        }
        logVerbose("App[%s] defaultNavScreen[%s]", data.getApp_key(), screenKey);

        WorkService.postMainDelayed(() -> launchOtherApp(screenKey), 1200L);
    }

    protected void loadApp()
    {
        // Data older than 15 minutes is refreshed. The listener casts the result to
        // BelsatroAppData, so the loader must deliver that type.
        CacheHelpers.appLoader(getIntentAppKey())
                .setDataListener(app -> applyAppData((BelsatroAppData) app))
                .setUpdateInterval(TimeUnit.MINUTES.toMillis(15))
                .refresh();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_app_launch);

        progressView = findViewById(R.id.progress_container);
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        BelsatroUtil.color().setupSpinnerColorResource(progressBar, R.color.primary);

        titleView = findViewById(R.id.title);
        splashImage = findViewById(R.id.splash_image);
        splashImage.setImageResource(R.color.splash_placeholder);

        trackLaunch();
        loadApp();
    }
}
