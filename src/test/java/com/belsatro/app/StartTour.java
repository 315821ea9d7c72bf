package com.belsatro.app;

import android.app.Activity;

import com.belsatro.studio.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): runs the app under Robolectric against the stand-in backend, prints
 * what each screen shows and saves a screenshot of it in app/target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTour {

    @Test
    public void tour() throws Exception {
        AppRun.backend();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show("splash", splash);
        Activity screen = AppRun.startApp();
        show("start screen", screen);
    }

    private static void show(String name, Activity activity) throws Exception {
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        for (String text : AppRun.visibleTexts(activity)) {
            System.out.println("   " + text);
        }
        File png = AppRun.screenshot(activity, new File("target/screens/" + name.replace(' ', '-') + ".png"));
        System.out.println("   screenshot: " + png.getAbsolutePath());
    }
}
