/*
 * Picks the fragment to show for a content type, letting the app override a few cases before
 * falling back to BelsatroContentFragmentAdapter. makeContentFragment switches on the type string.
 * "contest" goes through getContestFragment. "special" and "studio" read the last path segment of
 * the "intent_internal_url" argument and choose a profile screen from the user's login state. Any
 * path that leaves the fragment null ends in the adapter call with the same content type.
 */
package com.belsatro.app.factory;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroContentFragmentAdapter;
import com.belsatro.sdk.activity.content.factory.BelsatroContentFragmentFactory;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.profile.StudioSignUpFragment;
import com.belsatro.studio.profile.edit.StudioEditProfileFragment;

public class AppContentFactory implements BelsatroContentFragmentFactory {

    /**
     * Gives null on every path: a missing or empty "intent_contest_type" returns early, and
     * otherwise the local stays null, so contests always fall through to the adapter.
     */
    private BelsatroContentFragment getContestFragment(Bundle args) {
        final String type = args.getString( "intent_contest_type", null );
        if ( TextUtils.isEmpty( type ) ) { return null; }

        // No custom contest fragments are provided by this app
        BelsatroContentFragment fragment = null;
        return fragment;
    }

    @Override
    public BelsatroContentFragment makeContentFragment( Context context, String contentType, Bundle fragmentArgs ) {
        // A null type returns null at once and skips the adapter, because a switch on a null
        // String throws NullPointerException.
        if ( contentType == null ) { return null; }

        BelsatroContentFragment fragment = null;
        switch (contentType) {
            case "contest": {
                fragment = getContestFragment(fragmentArgs);
                break;
            }
            case "special":
            case "studio": {
                // fragmentArgs must be non-null for these two types. For example, a link whose
                // path ends in "/profile" gives the last segment "profile"; an empty link or any
                // other segment leaves fragment null.
                String link = fragmentArgs.getString( "intent_internal_url" );
                if ( !TextUtils.isEmpty( link ) ) {
                    Uri data = Uri.parse( link );
                    if ( data != null ) {
                        String action = data.getLastPathSegment();
                        if ( !TextUtils.isEmpty( action ) ) {
                            switch ( action ) {
                                case "profile": {
                                    // Only a user who is logged in and not anonymous gets the edit
                                    // screen; anonymous and signed-out users get sign-up.
                                    if ( BelsatroSettings.user().isLoggedIn() && !BelsatroSettings.user().isAnonymous() ) {
                                        fragment = new StudioEditProfileFragment();
                                    } else {
                                        fragment = new StudioSignUpFragment();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
        // Null from every unmatched branch is delegated to the adapter, which builds its own
        // fragment for the type.
        return fragment != null ? fragment : BelsatroContentFragmentAdapter.makeContentFragment(contentType);
    }
}
