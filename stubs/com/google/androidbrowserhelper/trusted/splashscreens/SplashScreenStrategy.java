// Stand-in for com.google.androidbrowserhelper.trusted.splashscreens.SplashScreenStrategy
// (androidbrowserhelper, not served): how a splash screen is shown while a trusted web activity
// starts. The stand-in TwaLauncher shows none.
package com.google.androidbrowserhelper.trusted.splashscreens;

public interface SplashScreenStrategy {
}
