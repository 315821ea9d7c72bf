package com.belsatro.sdk.activity.content;

/**
 * The screen activity under a second name, for a manifest entry that resets the screen
 * orientation. redirectToOrientationActivity moves a screen here, once, when the manifest declares
 * it.
 */
public class BelsatroOrientationResettingContentActivity extends BelsatroScreenActivity {
}
