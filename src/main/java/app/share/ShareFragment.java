package app.share;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.content.BelsatroContentClickListener;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;

/**
 * The "share" screen: hands the share link (its "url" parameter, as a share click reads it) or the
 * screen's share url (intent_share_url), with intent_share_text, to the system share sheet. A
 * share screen of its own then closes; one shown in a frame of another screen leaves that screen
 * open.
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
        String link = data.getString("intent_internal_url");
        BelsatroContentClickListener click = new BelsatroContentClickListener()
                .addExtras(data)
                .setActivity(activity);
        (TextUtils.isEmpty(link) ? click.setContentType("share") : click.setLink(link)).openContent();

        if (!data.getBoolean("intent_in_screen_fragment", false)) {
            finishHost();
        }
    }
}
