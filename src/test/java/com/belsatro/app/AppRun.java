package com.belsatro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.studio.splash.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/** Runs the app as its launcher does: the Application, then SplashActivity, then the screen it starts. */
final class AppRun {

    private static BackendServer server;

    private AppRun() {
    }

    /**
     * The app as a new process starts and ends it (robolectric.properties names this class for the
     * start and every test). Robolectric makes a new Application for every test, while the app's
     * singletons would stay from the test before: clears them. Then it does what Android does on the
     * main thread before the app's code runs, and runs StudioApplication.
     */
    public static class FreshApp extends StudioApplication {
        @Override
        public void onCreate() {
            try {
                for (Class<?> type : new Class<?>[]{events.WorkService.class, app.core.BelsatroSettings.class,
                        app.request.ApiService.class, app.request.RequestManager.class, app.contest2.VoteService.class,
                        app.font.FontManager.class, com.belsatro.sdk.db.realm.BelsatroRealm.class,
                        com.google.firebase.auth.FirebaseAuth.class}) {
                    clear(type, "instance");
                }
                clear(io.realm.Realm.class, "applicationContext");
                clear(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance");
                clear(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance");
                clear(androidx.startup.AppInitializer.class, "sInstance");
                java.lang.reflect.Field stores = Class.forName("io.realm.RealmStore").getDeclaredField("STORES");
                stores.setAccessible(true);
                ((java.util.Map<?, ?>) stores.get(null)).clear();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
                // The native runtime sets up its JNI constants once, on first use, taking the JNIEnv
                // from a global that every caller overwrites; two threads using it first at once
                // look classes up through each other's env ("JniConstants: Class not found:
                // java/nio/FloatBuffer", abort). Android sets them up as the process starts.
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
            }
            createProviders();
            registerActivityLifecycleCallbacks(new WindowFocus());
            super.onCreate();
        }

        /** Creates the manifest's content providers, as Android does before Application.onCreate. */
        private void createProviders() {
            try {
                ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
                for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
                    Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
                }
            } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Android gives the top activity's window focus once it shows, and takes it as the activity pauses. */
        private static final class WindowFocus implements ActivityLifecycleCallbacks {
            @Override
            public void onActivityResumed(Activity activity) {
                activity.getWindow().getDecorView().post(() -> focus(activity, true));
            }

            @Override
            public void onActivityPaused(Activity activity) {
                focus(activity, false);
            }

            private static void focus(Activity activity, boolean hasFocus) {
                android.view.ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
                if (root != null) {
                    root.windowFocusChanged(hasFocus);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, android.os.Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        }

        /**
         * The process ends, and with it the threads of the app's pools and WorkManager's workers.
         * Each pool ends before the pools it hands work to, so that none hands work to an ended one.
         */
        @Override
        public void onTerminate() {
            androidx.work.impl.WorkManagerImpl work = androidx.work.impl.WorkManagerImpl.getInstance();
            try {
                end(app.request.RequestManager.class, "dispatcher", "executor");
                end(com.belsatro.sdk.service.image.ImageLoader.class, "networkExecutor", "decodeExecutor");
                if (work != null) {
                    end((ExecutorService) work.getConfiguration().getExecutor());
                }
                end(events.WorkService.class, "workers", "scheduler");
                end(com.belsatro.sdk.db.realm.BelsatroRealm.class, "thread");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            super.onTerminate();
        }

        private static void end(Class<?> type, String... pools) throws ReflectiveOperationException, InterruptedException {
            Object single = field(type, "instance").get(null);
            for (String pool : pools) {
                if (single != null) {
                    end((ExecutorService) field(type, pool).get(single));
                }
            }
        }

        private static void end(ExecutorService pool) throws InterruptedException {
            pool.shutdownNow();
            pool.awaitTermination(10, TimeUnit.SECONDS);
        }

        private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
            field(type, name).set(null, null);
        }

        private static java.lang.reflect.Field field(Class<?> type, String name) throws ReflectiveOperationException {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }
    }

    /** Reads a private field, as the tests read what the stand-in backend keeps. */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Starts the stand-in backend once, on the port that the host settings name. */
    static synchronized BackendServer backend() {
        if (server == null) {
            try {
                server = BackendServer.start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException("The stand-in backend did not start", e);
            }
        }
        return server;
    }

    /** Stops the stand-in backend, as a host that is down; the next backend() starts it again. */
    static synchronized void stopBackend() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Lets the main looper and the app's background work run until done says so, for up to three
     * times the given time: on a machine busy with other builds the app's work takes longer, and
     * the wait ends as soon as done holds.
     */
    static boolean runUntil(long millis, java.util.function.BooleanSupplier done) {
        return run(millis * 3, done);
    }

    /** Lets the main looper and the app's background work run for the given time. */
    static void idle(long millis) {
        run(millis, () -> false);
    }

    private static boolean run(long millis, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return done.getAsBoolean();
    }

    /** Launches SplashActivity and returns the screen activity that it starts, set up and idle. */
    static BelsatroScreenActivity startApp() {
        backend();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        runUntil(20000, () -> (next[0] = shadowOf(splash.get()).peekNextStartedActivity()) != null);
        if (next[0] == null) {
            throw new AssertionError("SplashActivity started no screen");
        }
        Intent intent = shadowOf(splash.get()).getNextStartedActivity();
        ActivityController<BelsatroScreenActivity> screen = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup();
        idle(3000);
        return screen.get();
    }

    /** The texts that a person sees on the activity's window, in layout order. */
    static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    static File screenshot(Activity activity, File file) throws java.io.IOException {
        View root = activity.getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Android draws the window frame after frame, so a cross-fade that a draw starts ends;
        // the screen is drawn once, a second passes, and it is drawn again.
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
