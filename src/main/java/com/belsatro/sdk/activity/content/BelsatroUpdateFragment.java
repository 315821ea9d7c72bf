/*
 * Shows an app-update prompt with a title, an optional article, an update button that opens the
 * app's store page, and a close button. updateContent reads the title, article key and update
 * policy from the Bundle. With the "forced" policy it hides the close button and registers a back
 * handler that consumes back presses. With any other policy it unregisters that handler and shows
 * the close button. The handler is kept in a single field so the same instance can be removed
 * later.
 */
package com.belsatro.sdk.activity.content;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import app.content.BelsatroContentClickListener;
import app.core.BelsatroSettings;
import app.ui2.BaseActivity;
import util.BackHandler;
import util.BackHandlers;

public class BelsatroUpdateFragment extends BaseContentFragment {
    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";
    private Button closeButton;
    private ViewGroup titleTextBackground;
    private Button updateButton;
    private BelsatroArticleView articleView;
    private TextView titleTextView;
    /**
     * handleBack returns true, so while this handler is registered a back press is consumed and
     * the prompt stays.
     */
    private final BackHandler onBackListener = new BackHandler() {
        @Override
        public boolean canHandleBack() {
            return BackHandlers.defaultHandle(this);
        }

        @Override
        public boolean handleBack() {
            return true;
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.belsatro_update_fragment, container, false);

        titleTextBackground = rootView.findViewById(R.id.belsatro_update_fragment_title_background);
        titleTextView = rootView.findViewById(R.id.belsatro_update_fragment_title_text);

        articleView = rootView.findViewById(R.id.belsatro_update_fragment_article_view);

        updateButton = rootView.findViewById(R.id.belsatro_update_fragment_update_button);
        closeButton = rootView.findViewById(R.id.belsatro_update_fragment_close_button);
        closeButton.setOnClickListener((view) -> dismissUpdate(view));
        // The store URL comes from a string resource filled with the application's package name.
        // It is opened in the browser through the package held in GOOGLE_PLAY_PACKAGE.
        updateButton.setOnClickListener((view) -> new BelsatroContentClickListener()
                .setContentType("web")
                .setOpenInBrowser(true)
                .setUrl(BelsatroSettings.getResourceString(R.string.play_store_url, BelsatroSettings.getContext().getApplicationContext().getPackageName()))
                .setIntentPackage(GOOGLE_PLAY_PACKAGE)
                .openContent());

        articleView.setThumbnails(false);

        notifyViewCreated();

        return rootView;
    }

    private void dismissUpdate(View view) {
        finishHost();
    }

    @Override
    protected void updateContent(@NonNull BelsatroScreenActivity activity, @NonNull Bundle data) {
        String articleKey = data.getString("intent_article_key");
        String updatePolicy = data.getString("intent_update_policy");
        // Without intent_title, the string resource for an available update is used.
        String title = data.getString("intent_title", BelsatroSettings.getResourceString(R.string.belsatro_app_update_available));

        titleTextView.setText(title);
        articleView.setArticleKey(articleKey);
        // The separate title background is shown only when there is no article to display.
        titleTextBackground.setVisibility(TextUtils.isEmpty(articleKey) ? View.VISIBLE : View.GONE);

        BaseActivity baseActivity = getBelsatroActivity();
        if ("forced".equals(updatePolicy)) {
            if (baseActivity != null) {
                // Removing before adding keeps repeated updateContent calls from registering the
                // handler twice.
                baseActivity.removeBackPressListener(onBackListener);
                baseActivity.addBackPressListener(onBackListener);
            }
            closeButton.setVisibility(View.GONE);
        } else {
            // Any other policy, including none, removes the handler so back presses are no longer
            // consumed here, and shows the close button.
            if (baseActivity != null) {
                baseActivity.removeBackPressListener(onBackListener);
            }
            closeButton.setVisibility(View.VISIBLE);
        }
    }
}
