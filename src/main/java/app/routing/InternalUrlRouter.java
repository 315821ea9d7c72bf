/*
 * Turns a platform name plus an optional internal URL from the intent bundle into the content
 * fragment to show. createContentActivity parses the URL and gives the subclass's
 * createContentFromUrl the first chance. Only when that returns null does it fall back to the
 * built-in routes for "studio" and "re-auth".
 */
package app.routing;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.auth.AuthFormFragment;
import app.auth.LoginFragment;
import app.core.BelsatroSettings;
import app.factory.ContentActivityFactory;
import app.profile.ProfileFragment;

import com.belsatro.sdk.activity.content.BaseContentFragment;

public abstract class InternalUrlRouter implements ContentActivityFactory {

    /**
     * Reads "intent_internal_url" from the bundle, which must be non-null; a missing or empty
     * value gives a null Uri. The platform argument is not used.
     */
    private Uri extractInternalUri(String platform, Bundle bundle) {
        String intent_internal_url = bundle.getString("intent_internal_url");
        Uri uri = null;
            if (!TextUtils.isEmpty(intent_internal_url)) {
                uri = Uri.parse(intent_internal_url);
            }
        return uri;
    }

    /**
     * Only a "studio" URL whose last path segment is "profile" resolves, and it resolves to
     * createDefaultContent. "re-auth" always gives LoginFragment, and everything else gives null.
     */
    private BaseContentFragment resolveStudioContent(String platform, Uri internalUri, Bundle bundle) {
        switch (platform) {
            case "studio":
                if (internalUri != null) {
                    String navMenuItem = internalUri.getLastPathSegment();
                    if (!TextUtils.isEmpty(navMenuItem)) {
                        switch (navMenuItem) {
                            case "profile":
                                return createDefaultContent();
                        }
                    } else {
                        return null;
                    }
                }
                return null;
            case "re-auth":
                return new LoginFragment();
            default:
                return null;
        }
    }

    /**
     * Final, so subclasses can change routing only through createContentFromUrl. A null platform
     * returns null before the bundle is read, which also keeps the string switch from throwing.
     */
    @Override
    public final BaseContentFragment createContentActivity(Context context, String platform, Bundle bundle) {
        if (platform == null) {
            return null;
        }

        Uri internalUri = extractInternalUri(platform, bundle);
        BaseContentFragment resolveContent = createContentFromUrl(context, platform, internalUri, bundle);
        if (resolveContent == null) {
            resolveContent = resolveStudioContent(platform, internalUri, bundle);
        }

        return resolveContent;
    }



    protected abstract BaseContentFragment createContentFromUrl(Context context, String platform, Uri internalUri, Bundle bundle);

    /**
     * Gives the profile only to a signed-in, non-anonymous user; anyone else gets the sign-in
     * form.
     */
    protected BaseContentFragment createDefaultContent() {
        if (BelsatroSettings.getDataStore().isLoggedIn() && !BelsatroSettings.getDataStore().isAnonymous())  {
            return new ProfileFragment();
        }
        return new AuthFormFragment();
    }



}
