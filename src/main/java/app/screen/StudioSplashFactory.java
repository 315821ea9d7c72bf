/*
 * Provides the splash screen by returning a new SplashFragment instance on each call.
 */
package app.screen;

import app.image.article.FragmentProvider;
import app.splash.SplashFragment;


public class StudioSplashFactory implements FragmentProvider {

    @Override
    public com.belsatro.studio.splash.SplashFragment getFragment() {
        return new SplashFragment();
    }

}
