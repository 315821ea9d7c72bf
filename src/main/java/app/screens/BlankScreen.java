/*
 * Screen fragment with an empty view that finishes its host activity whenever its content is
 * updated.
 */
package app.screens;

import android.os.Bundle;
import android.view.View;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;

public class BlankScreen extends BaseContentFragment {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The empty view is assigned before notifyViewCreated is called, so the view already
        // exists by that point.
        rootView = new View(getContext());
        notifyViewCreated();
    }

    @Override
    protected void updateContent(BelsatroScreenActivity act, Bundle bundle) {
        act.finish();
    }

}
