package app.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;

/**
 * The empty first page of a screen that closes by swiping: the content is page 1, and when the
 * pager settles on this page the activity finishes. The page itself shows nothing, so the backdrop
 * behind it stays visible while the content slides away.
 */
public class PrimaryPageFragment extends BaseContentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = new View(inflater.getContext());
        return rootView;
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle data) {
    }
}
