/*
 * Shows the splash screen. onCreateView inflates the splash layout into the inherited layout
 * field, then calls updateContent. The field must be set before that call because updateContent
 * runs against it.
 */
package com.belsatro.app.splash;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belsatro.missuniverse.R;
import com.belsatro.studio.splash.AbstractSplashFragment;

public class StudioSplashFragment extends AbstractSplashFragment {

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        layout = LayoutInflater.from( getContext() ).inflate( R.layout.splash_fragment, container, false );
        updateContent();
        return layout;
    }

}
