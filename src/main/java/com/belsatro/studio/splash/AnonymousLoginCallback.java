/*
 * Bridges the anonymous login result back to the splash screen: on both success and error it runs
 * the held task, which marks it done, and then asks SplashActivity to schedule its end check.
 */
package com.belsatro.studio.splash;

import events.EventListener;

import com.belsatro.sdk.service.web.request.ProviderError;

import java.util.concurrent.FutureTask;

class AnonymousLoginCallback implements EventListener {

    final SplashActivity activity;
    final FutureTask task;

    AnonymousLoginCallback(SplashActivity activity, FutureTask task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void onEvent(int value) {
        activity.logVerbose("Anonymous login success.");
        task.run();
        activity.scheduleSplashEnd();
    }

    @Override
    public void onError(int value, ProviderError error) {
        // A failed login still completes the task, so the splash can leave without a signed-in
        // user.
        activity.logVerbose("Anonymous login failed with error code %s.\n%s", value, error != null ? error.getCode() : "null");
        task.run();
        activity.scheduleSplashEnd();
    }
}
