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
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

public class BelsatroUpdateFragment extends BelsatroContentFragment {
    /**
     * The package name of the Play Store app, so the store link opens there.
     */
    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";
    private Button closeButton;
    private ViewGroup titleTextBackground;
    private Button updateButton;
    private BelsatroArticleView articleView;
    private TextView titleTextView;
    /**
     * This listener always returns true.
     */
    private final OnBackListener onBackListener = () -> true;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.belsatro_update_fragment, container, false);

        titleTextBackground = layout.findViewById(R.id.belsatro_update_fragment_title_background);
        titleTextView = layout.findViewById(R.id.belsatro_update_fragment_title_text);

        articleView = layout.findViewById(R.id.belsatro_update_fragment_article_view);

        updateButton = layout.findViewById(R.id.belsatro_update_fragment_update_button);
        closeButton = layout.findViewById(R.id.belsatro_update_fragment_close_button);
        closeButton.setOnClickListener((view) -> dismissUpdate(view));
        // Opens the store listing for this app's own package name in the browser, limited to the
        // Play Store package.
        updateButton.setOnClickListener((view) -> new OnBelsatroContentClick()
                .setTarget("web")
                .setOpenInBrowser(true)
                .setWebUrl(BelsatroSettings.getString(R.string.play_store_url, BelsatroSettings.getContext().getApplicationContext().getPackageName()))
                .setIntentPackage(GOOGLE_PLAY_PACKAGE)
                .openContent());

        articleView.setThumbnails(false);

        updateContent();

        return layout;
    }

    private void dismissUpdate(View view) {
        finish();
    }

    @Override
    protected void updateContent(@NonNull BelsatroScreenActivity activity, @NonNull Bundle data) {
        String articleKey = data.getString("intent_article_key");
        String updatePolicy = data.getString("intent_update_policy");
        // The default title is used when the Bundle has no title entry.
        String title = data.getString("intent_title", BelsatroSettings.getString(R.string.belsatro_app_update_available));

        titleTextView.setText(title);
        articleView.update(articleKey);
        // The separate title background is shown only when there is no article key.
        titleTextBackground.setVisibility(TextUtils.isEmpty(articleKey) ? View.VISIBLE : View.GONE);

        BelsatroBaseActivity baseActivity = getBaseActivity();
        // Only the exact value "forced" hides the close button and registers the back listener.
        // Any other value, including null, shows close and removes the listener.
        if ("forced".equals(updatePolicy)) {
            if (baseActivity != null) {
                // Removing before adding keeps a single registration when updateContent runs
                // again.
                baseActivity.removeOnBackListener(onBackListener);
                baseActivity.addOnBackListener(onBackListener);
            }
            closeButton.setVisibility(View.GONE);
        } else {
            if (baseActivity != null) {
                baseActivity.removeOnBackListener(onBackListener);
            }
            closeButton.setVisibility(View.VISIBLE);
        }
    }
}
