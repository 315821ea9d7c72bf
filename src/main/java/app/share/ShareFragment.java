package app.share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.content.BelsatroContentClickListener;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;

/**
 * The "share" screen: hands the screen's share url and text (intent_share_url,
 * intent_share_text) to the system share sheet, the same text a share click sends, and closes.
 */
public class ShareFragment extends BaseContentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = new View(inflater.getContext());
        notifyViewCreated();
        return rootView;
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle data) {
        new BelsatroContentClickListener()
                .setContentType("share")
                .addExtras(data)
                .setActivity(activity)
                .openContent();

        finishHost();
    }
}
