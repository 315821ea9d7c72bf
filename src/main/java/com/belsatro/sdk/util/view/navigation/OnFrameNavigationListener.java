/*
 * Receives frame navigation from BelsatroNavigationView, with the frame key and the button's data.
 */
package com.belsatro.sdk.util.view.navigation;

import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;

public interface OnFrameNavigationListener {
    void onNavigateToFrame(String frameKey, BelsatroNavigationData navigationData);
}
