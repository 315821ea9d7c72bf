package com.belsatro.app;

import static org.junit.Assert.assertTrue;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J1: the Application and SplashActivity, as the launcher joins them, reach the start screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherReachesStartScreenBuiltFromBackendData() {
        BelsatroScreenActivity screen = AppRun.startApp();
        List<String> texts = AppRun.visibleTexts(screen);
        // The bottom navigation of the start screen "main" in stubs/backend/data/apps.json.
        assertTrue(texts.toString(), texts.containsAll(List.of("Home", "Vote", "Shop", "Survey", "Events")));
    }
}
