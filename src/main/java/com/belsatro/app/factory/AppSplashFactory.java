/*
 * Supplies the splash screen: each call to makeSplashFragment builds a new StudioSplashFragment
 * rather than reusing one.
 */
package com.belsatro.app.factory;

import com.belsatro.app.splash.StudioSplashFragment;
import com.belsatro.studio.splash.AbstractSplashFragment;
import com.belsatro.studio.splash.BelsatroSplashFactory;

public class AppSplashFactory implements BelsatroSplashFactory {

    private static final String TAG = AppSplashFactory.class.getSimpleName();

    @Override
    public AbstractSplashFragment makeSplashFragment() {
        return new StudioSplashFragment();
    }
}
