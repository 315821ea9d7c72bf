/*
 * Inflates this app's own splash layout as the root view, overriding the inherited onCreateView,
 * and calls notifyViewCreated before returning it.
 */
package app.splash;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belsatro.missuniverse.R;

public class SplashFragment extends com.belsatro.studio.splash.SplashFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.splash_fragment, container, false);
        notifyViewCreated();
        return rootView;
    }
}
