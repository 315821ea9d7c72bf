/*
 * Base class for splash content that SplashActivity hosts and queries for its delay, its deferral
 * of the consent check, its extra intents and its popup state. Its defaults give a 600 ms delay,
 * no deferral, no extra intents and no popup, and it inflates a fixed splash layout.
 */
package com.belsatro.studio.splash;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;

import com.belsatro.sdk.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SplashFragment extends BaseContentFragment {

    private boolean popupShown = false;

    /**
     * The activity treats a value of 0 or less as 600 ms.
     */
    protected long getSplashDelay() {
        return 600L;
    }

    /**
     * Returning true means the fragment keeps the runnable and must run it later, or the consent
     * check never starts.
     */
    public boolean deferUntilReady(final Runnable runnable) {
        return false;
    }

    /**
     * These intents are added after the update intent, so they are started above it.
     */
    public List getExtraIntents(Context context) {
        return new ArrayList();
    }

    protected void onHostAttached(SplashActivity activity) {
    }

    public void onAppDataLoaded(BelsatroAppData appData) {
    }

    @Override
    protected final void updateContent(BelsatroScreenActivity activity, Bundle extras) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        notifyViewCreated();
        return rootView;
    }

    /**
     * When this returns true, SplashActivity.launchNextScreen returns without starting the next
     * screen.
     */
    public final boolean hasPopupShown(ArrayList pendingPopups) {
        return popupShown;
    }
}
