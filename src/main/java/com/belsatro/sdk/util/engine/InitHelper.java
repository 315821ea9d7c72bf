package com.belsatro.sdk.util.engine;

import android.content.Context;

import events.WorkService;

public class InitHelper {

    /**
     * Load web intercepts in the background.
     *
     * @param context {@link Context} against which links can be handled.
     */
    public static void loadWebIntercepts(final Context context) {
        // Runs on a worker thread. The context is held until loading finishes.
        WorkService.execute(() -> {
            BelsatroUtil.link().loadWebIntercepts(context);
        });
    }
}
