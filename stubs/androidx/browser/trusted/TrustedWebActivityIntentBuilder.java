// Stand-in for androidx.browser.trusted.TrustedWebActivityIntentBuilder (androidx.browser, not
// served): the url of a trusted web activity and its colour scheme (a display hint that the plain
// browser started by the stand-in TwaLauncher does not use).
package androidx.browser.trusted;

import android.net.Uri;

public class TrustedWebActivityIntentBuilder {

    private final Uri uri;
    private int colorScheme;

    public TrustedWebActivityIntentBuilder(Uri uri) {
        this.uri = uri;
    }

    public TrustedWebActivityIntentBuilder setColorScheme(int colorScheme) {
        this.colorScheme = colorScheme;
        return this;
    }

    public Uri getUri() {
        return uri;
    }
}
