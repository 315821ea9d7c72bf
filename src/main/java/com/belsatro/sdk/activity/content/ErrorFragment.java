/*
 * Holds an error that arrives before the view exists, then fills in the card and fades it in.
 * setError can be called at any time: without a view it only stores the error in cachedError, and
 * onViewCreated applies it later. Each button appears only when its action is set, and the divider
 * only when both are. Clicking either button runs its action and fades the card out, and the card
 * leaves the layout when the fade ends.
 */
package com.belsatro.sdk.activity.content;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.BelsatroBaseFragment;

/**
 * Shows an error card with a title, a description and optional close and retry buttons. The card
 * fades in and out.
 */
public class ErrorFragment extends BelsatroBaseFragment {

    /**
     * Holds an error given before the view existed. It is cleared when the error is applied or
     * when null is passed.
     */
    private FragmentError cachedError;
    private CardView errorCard;
    private ImageView errorIcon;
    private TextView titleText;
    private TextView descriptionText;
    private Button closeButton;
    private Button refreshButton;
    private View buttonDivider;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.layout = LayoutInflater.from(getContext()).inflate(R.layout.belsatro_content_error_fragment, container, false);

        errorCard = layout.findViewById(R.id.belsatro_content_error_card);
        errorIcon = layout.findViewById(R.id.belsatro_content_error_icon);
        titleText = layout.findViewById(R.id.belsatro_content_error_title_text);
        descriptionText = layout.findViewById(R.id.belsatro_content_error_description_text);
        closeButton = layout.findViewById(R.id.belsatro_content_error_close_button);
        refreshButton = layout.findViewById(R.id.belsatro_content_error_refresh_button);
        buttonDivider = layout.findViewById(R.id.belsatro_content_error_button_divider);

        updateContent();

        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies any stored error. When there is none, setError(null) only clears the cache.
        setError(cachedError);
    }

    @Override
    protected void updateContent(BelsatroBaseActivity activity, View view, Bundle bundle) {

    }

    public void setError(@Nullable FragmentError error) {
        // A null error clears the stored error but leaves a card that is already showing as it is.
        if (error == null) {
            cachedError = null;
            return;
        } else if (getView() == null) {
            cachedError = error;
            return;
        }
        cachedError = null;
        titleText.setText(error.title);
        descriptionText.setText(error.description);
        Runnable close = error.closeAction;
        if (close != null) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(v -> onCloseButtonClicked(close, v));
        } else {
            closeButton.setVisibility(View.GONE);
        }
        Runnable retry = error.refreshAction;
        if (retry != null) {
            refreshButton.setVisibility(View.VISIBLE);
            refreshButton.setOnClickListener(v -> onCloseButtonClicked(retry, v));
        } else {
            refreshButton.setVisibility(View.GONE);
        }
        // The divider separates two buttons, so it shows only when both actions are present.
        if (close != null && retry != null) {
            buttonDivider.setVisibility(View.VISIBLE);
        } else {
            buttonDivider.setVisibility(View.GONE);
        }
        changeCardVisibility(true);
    }

    private void onCloseButtonClicked(Runnable close, View view) {
        // The caller's close or retry action runs before the fade-out starts.
        close.run();
        changeCardVisibility(false);
    }

    private void changeCardVisibility(boolean visible) {
        // The rotation is reset on both paths, so a card shown again starts with its icon upright
        // before the icon animator runs.
        errorIcon.setRotation(0);
        if (visible) {
            // Alpha goes to 0 before the card becomes visible so that it never flashes at full
            // opacity. The fade in lasts 400 ms and the fade out 200 ms.
            errorCard.setAlpha(0f);
            errorCard.setVisibility(View.VISIBLE);
            errorCard.animate()
                    .setDuration(400)
                    .alpha(1)
                    .start();
            Animator animator = AnimatorInflater.loadAnimator(getContext(), R.animator.error_fragment_icon);
            animator.setTarget(errorIcon);
            animator.start();
        } else {
            // The card stays visible while it fades, and hideCard sets it to GONE only when the
            // animation ends, so it stops taking layout space.
            errorCard.animate()
                    .setDuration(200)
                    .withEndAction(this::hideCard)
                    .alpha(0)
                    .start();
        }
    }

    private void hideCard() {
        errorCard.setVisibility(View.GONE);
    }

    /**
     * A fluent builder whose setters each return this. ErrorFragment reads the private fields
     * directly, and an unset title or description reaches setText as null.
     */
    public static class FragmentError {

        private String title;
        private String description;
        private Runnable closeAction;
        private Runnable refreshAction;

        public FragmentError setCloseAction(Runnable closeAction) {
            this.closeAction = closeAction;
            return this;
        }

        public FragmentError setDescription(String description) {
            this.description = description;
            return this;
        }

        public FragmentError setRefreshAction(Runnable refreshAction) {
            this.refreshAction = refreshAction;
            return this;
        }

        public FragmentError setTitle(String title) {
            this.title = title;
            return this;
        }
    }
}
