package app.screen;

import app.image.article.FragmentProvider;
import app.splash.SplashFragment;

import com.belsatro.studio.splash.BaseSplashFragment;

/**
 * Supplies the splash fragment.
 */
public class StudioSplashFactory implements FragmentProvider {

    @Override
    public BaseSplashFragment getFragment() {
        // Each call builds a fresh instance.
        return new SplashFragment();
    }

}
