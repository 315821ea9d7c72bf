package app.image.article;

import com.belsatro.studio.splash.SplashFragment;

/**
 * Provider interface to access a splash fragment.
 */
public interface FragmentProvider {

    /**
     * Get the fragment.
     *
     * @return fragment.
     */
    SplashFragment getFragment();
}
