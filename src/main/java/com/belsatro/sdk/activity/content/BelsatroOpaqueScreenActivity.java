package com.belsatro.sdk.activity.content;

/**
 * The screen activity under a second name, for a manifest entry with an opaque window. Content
 * clicks use it for the screen types that need it (video) or when intent_opaque is set, and only
 * when the manifest declares it; otherwise BelsatroScreenActivity is used.
 */
public class BelsatroOpaqueScreenActivity extends BelsatroScreenActivity {
}
