package app.screens;

import android.os.Bundle;
import android.view.View;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;

/**
 * Shows an empty view, and the hosting activity finishes on the first content update.
 */
public class BlankScreen extends BaseContentFragment {

    @Override
    public void G0(Bundle bundle) {
        super.G0(bundle);
        rootView = new View(E());
        notifyViewCreated();
    }

    @Override
    protected void updateContent(BelsatroScreenActivity act, Bundle bundle) {
        act.finish();
    }

}
