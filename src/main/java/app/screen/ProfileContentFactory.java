/*
 * Routes internal URLs to content fragments. For the "special" scheme it reads the internal URL
 * from the arguments and returns the default content when the URL's last path segment is exactly
 * "profile". Any other scheme, a missing or empty internal URL, or any other segment yields null.
 */
package app.screen;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.routing.InternalUrlRouter;

import com.belsatro.sdk.activity.content.BaseContentFragment;

public class ProfileContentFactory extends InternalUrlRouter {

    @Override
    protected BaseContentFragment createContentFromUrl(Context context, String scheme, Uri url, Bundle args) {
        // Internal "special" urls ending with the profile segment open the default content
        switch (scheme) {
            case "special": {
                final String internalUrl = args.getString("intent_internal_url");
                if (TextUtils.isEmpty(internalUrl)) {
                    break;
                }
                final Uri internalUri = Uri.parse(internalUrl);
                if (internalUri == null) {
                    break;
                }
                // For example, an internal URL whose path ends in /profile gives the segment
                // "profile"; a URL with no path gives an empty or null segment and falls through
                // to null.
                String endpoint = internalUri.getLastPathSegment();
                if (TextUtils.isEmpty(endpoint)) {
                    break;
                }
                switch (endpoint) {
                    case "profile":
                        return createDefaultContent();
                }
                break;
            }
        }

        return null;
    }

}
