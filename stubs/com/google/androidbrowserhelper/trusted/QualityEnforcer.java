// Stand-in for com.google.androidbrowserhelper.trusted.QualityEnforcer (androidbrowserhelper, not
// served): the callback that watches a trusted web activity's quality criteria. The browser started
// by the stand-in TwaLauncher reports nothing to it.
package com.google.androidbrowserhelper.trusted;

import androidx.browser.customtabs.CustomTabsCallback;

public class QualityEnforcer extends CustomTabsCallback {

    public QualityEnforcer() {
    }
}
