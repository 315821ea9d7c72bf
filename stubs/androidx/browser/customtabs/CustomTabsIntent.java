// Stand-in for androidx.browser.customtabs.CustomTabsIntent (androidx.browser, not served): a view
// intent for the browser, with the custom tab's colour scheme as an extra.
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CustomTabsIntent {

    public static final String EXTRA_COLOR_SCHEME = "androidx.browser.customtabs.extra.COLOR_SCHEME";

    public final Intent intent;

    private CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Opens the url in the browser.
     */
    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        context.startActivity(intent);
    }

    public static final class Builder {

        private final Intent intent = new Intent(Intent.ACTION_VIEW);

        public Builder() {
        }

        public Builder setColorScheme(int colorScheme) {
            intent.putExtra(EXTRA_COLOR_SCHEME, colorScheme);
            return this;
        }

        public CustomTabsIntent build() {
            return new CustomTabsIntent(intent);
        }
    }
}
