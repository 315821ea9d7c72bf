/*
 * Displays a message card described by MessageCardBuilder, a plain holder whose setters return the
 * builder so calls can be chained. onCreateView inflates the card layout and looks up its views.
 * onBaseViewCreated copies the title and message, shows each action button only when its Runnable
 * is set, shows the divider only when both are set, and fades the card in. Pressing either button
 * runs its action and then fades the card out to GONE.
 */
package com.belsatro.sdk.activity.content;

import com.belsatro.sdk.R;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.resources2.DrawableIds;
import app.resources2.ResourceIds;
import app.ui2.BaseActivity;
import app.ui2.BaseFragment;

/**
 * Shows a title, a message and up to two action buttons, the primary and the secondary. setModel,
 * onCreateView and onResume each call notifyViewCreated, so the fields are refreshed whichever
 * happens last. Until a model is set, onBaseViewCreated returns without changes.
 */
public class MessageCardFragment extends BaseFragment {

	private MessageCardBuilder model;

	private CardView cardView;
	private ImageView iconView;
	private TextView titleView;
	private TextView messageView;
	private Button actionButton;
	private Button secondaryActionButton;
	private View dividerView;

	/**
	 * Rotation is reset first, so each appearance starts the icon spin from upright. Appearing
	 * takes alpha from 0 to 1 over 400 ms; hiding fades to 0 over 200 ms.
	 */
	private void animateCard(boolean appear) {
		iconView.setRotation(0);

		if (appear) {
			cardView.setAlpha(0.f);
			cardView.setVisibility(View.VISIBLE);
			cardView.animate()
					.setDuration(400)
					.alpha(1.f)
					.start();

			// spin the icon while the card is shown
			Animator animator = AnimatorInflater.loadAnimator(getContext(), DrawableIds.drawableFirst);
			// The animator is loaded anew each time the card appears, and is then bound to the
			// icon.
			animator.setTarget(iconView);
			animator.start();
		} else {
			// The end action sets GONE only after the fade has finished, so the card stays visible
			// while it fades.
			cardView.animate()
					.setDuration(200)
					.withEndAction(this::hideCard)
					.alpha(0.f)
					.start();
		}
	}

	private void hideCard() {
		cardView.setVisibility(View.GONE);
	}

	/**
	 * The action runs first and the fade-out follows. Either button closes the card.
	 */
	private void onActionClicked(Runnable action, View v) {
		action.run();
		animateCard(false);
	}

	public void setModel(MessageCardBuilder model) {
		this.model = model;
		notifyViewCreated();
	}

	/* Fragment life cycle */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.layoutMessageCard, container, false);

		cardView = (CardView) findViewById2(R.id.cardView);
		iconView = (ImageView) findViewById2(R.id.iconView);
		titleView = (TextView) findViewById2(R.id.titleView);
		messageView = (TextView) findViewById2(R.id.messageView);
		actionButton = (Button) findViewById2(R.id.actionButton);
		secondaryActionButton = (Button) findViewById2(R.id.secondaryActionButton);
		dividerView = findViewById2(R.id.dividerView);

		notifyViewCreated();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		notifyViewCreated();
	}

	@Override
	protected void onBaseViewCreated(BaseActivity activity, View v, Bundle savedInstanceState) {
		if (model == null) {
			return;
		}

		// update fields
		titleView.setText(MessageCardBuilder.getTitle(model));
		messageView.setText(MessageCardBuilder.getMessage(model));

		// For example, the card from BaseContentFragment.checkConnectionAndRetry sets both
		// actions, so both buttons and the divider are shown.
		Runnable action = MessageCardBuilder.getPrimaryAction(model);
		if (action != null) {
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setOnClickListener(view -> onActionClicked(action, view));
		} else {
			actionButton.setVisibility(View.GONE);
		}

		Runnable secondaryAction = MessageCardBuilder.getSecondaryAction(model);
		if (secondaryAction != null) {
			secondaryActionButton.setVisibility(View.VISIBLE);
			secondaryActionButton.setOnClickListener(view -> onActionClicked(secondaryAction, view));
		} else {
			secondaryActionButton.setVisibility(View.GONE);
		}
		if (action != null && secondaryAction != null) {
			dividerView.setVisibility(View.VISIBLE);
		} else {
			dividerView.setVisibility(View.GONE);
		}

		// Runs on every refresh with a model, so each notifyViewCreated call, including the one
		// from onResume, fades the card in again from alpha 0.
		animateCard(true);
	}

	/**
	 * The getters are static and package-private, so only this package reads the fields. Unset
	 * fields stay null, which gives no text and a hidden button.
	 */
	public static class MessageCardBuilder {

		private String title;
		private String message;
		private Runnable primaryAction;
		private Runnable secondaryAction;

		static Runnable getPrimaryAction(MessageCardBuilder builder) {
			return builder.primaryAction;
		}

		static String getMessage(MessageCardBuilder builder) {
			return builder.message;
		}

		static Runnable getSecondaryAction(MessageCardBuilder builder) {
			return builder.secondaryAction;
		}

		static String getTitle(MessageCardBuilder builder) {
			return builder.title;
		}

		public MessageCardBuilder setPrimaryAction(Runnable primaryAction) {
			this.primaryAction = primaryAction;
			return this;
		}

		public MessageCardBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public MessageCardBuilder setSecondaryAction(Runnable secondaryAction) {
			this.secondaryAction = secondaryAction;
			return this;
		}

		public MessageCardBuilder setTitle(String title) {
			this.title = title;
			return this;
		}
	}
}
