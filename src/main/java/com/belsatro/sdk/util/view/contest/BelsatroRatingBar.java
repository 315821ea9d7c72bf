/*
 * Draws a row of star bitmaps and turns horizontal touches into a fractional rating, which at
 * finger lift is reported to a listener and sent as a vote count. setWidth, called from
 * onSizeChanged, builds the star geometry: it derives the star size from width, padding and star
 * count, renders the hollow and filled drawables into bitmaps of that size and fills starRects,
 * which onTouch and onDraw then read. updateRating rounds a rating to the step size and computes
 * the rectangles for the last, possibly partial, filled star that onDraw paints over the full
 * ones. bind maps a contest's rating configuration onto star count and step size, and the keys it
 * stores decide whether a vote is submitted.
 */
package com.belsatro.sdk.util.view.contest;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import events.WorkService;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.MyVotes;
import com.belsatro.sdk.db.realm.model.contest.RatingConfig;
import com.belsatro.sdk.service.image.ImageLoader;

import app.contest2.VoteService;
import app.log.Logger2;
import app.ui.ScrollingToggle;

import java.util.ArrayList;
import java.util.List;

/**
 * A contest rating bar to vote a single entry.
 */
public class BelsatroRatingBar extends View implements View.OnTouchListener {
	
	private static final String LOGTAG = "BelsatroRatingBar";
	
	/**
	 * A callback when the rating value changes.
	 */
	public interface RatingChangeListener {
		
		/**
		 * A rating changed.
		 * 
		 * @param rating new rating value
		 */
		void onRatingChanged(float rating);
	}

	/**
	 * Both paints tint a star bitmap through a PorterDuff SRC_IN filter, so only the star's opaque
	 * pixels take the colour.
	 */
	private Paint hollowPaint;
	private Paint filledPaint;
	
	/**
	 * Destination and source rectangles for the last filled star; updateRating sets them and
	 * onDraw copies the source part of filledBitmap into the destination part.
	 */
	private Rect filledClipRect;
	private Rect filledSrcRect;
	/**
	 * One rectangle per star, built in setWidth and empty until the first size change.
	 */
	private final List<Rect> starRects = new ArrayList<Rect>();
	private Bitmap filledBitmap;
	private Bitmap hollowBitmap;
	private Drawable filledDrawable;
	private Drawable hollowDrawable;
	
	/**
	 * maxRating is both the star count and the highest rating; updateRating keeps rating rounded
	 * to a multiple of stepSize.
	 */
	private float maxRating;
	private float rating;
	private float stepSize;
	private int starSize;
	private int starPadding;
	private int viewWidth;
	private GestureDetector gestureDetector;
	private RatingChangeListener ratingChangeListener;
	private OnClickListener clickListener;
	
	/**
	 * Votes a participant may give, set by bind; the touch rating is scaled to this count when
	 * submitted.
	 */
	private int maxVotes = 0;
	private String contestKey;
	private String participantKey;
	private boolean ratingEnabled = true;
	
	/**
	 * Store the last scrolling data to set it back if it was Enabled.
	 */
	boolean scrollingEnabled = true;
	
	public BelsatroRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxRating = 5.0f;
		rating = 0.0f;
		stepSize = 0.1f;
		starPadding = 0;
		hollowPaint = new Paint();
		filledPaint = new Paint();
		initBar(context, attrs);
	}
	
	private void initBar(Context context, AttributeSet attrs) {
		
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent event) {
				// Returning true from onDown lets the detector keep following the gesture so it
				// can report onSingleTapUp.
				return true;
			}
			
			@Override
            public boolean onSingleTapUp(MotionEvent event) {

                // Taps reach the click listener only here, because setOnClickListener just stores
                // the listener and onTouch consumes every event.
                if(clickListener != null)
                    clickListener.onClick(BelsatroRatingBar.this);

                return true;
            }
		});
		
		Resources res = getResources();

		int defaultFilledColor = ContextCompat.getColor(context, R.color.accent);
		starPadding = res.getDimensionPixelSize(R.dimen.starPadding);
		hollowPaint.setAntiAlias(true);
		hollowPaint.setFilterBitmap(true);
		hollowPaint.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.inactive) , PorterDuff.Mode.SRC_IN));
		
		filledPaint.setAntiAlias(true);
		filledPaint.setFilterBitmap(true);
		filledPaint.setColorFilter(new PorterDuffColorFilter(defaultFilledColor, PorterDuff.Mode.SRC_IN));
		
		hollowDrawable = ContextCompat.getDrawable(context, R.drawable.starHollow);
		filledDrawable = ContextCompat.getDrawable(context, R.drawable.starFilled);

		// Bitmaps at the drawables' intrinsic size serve until setWidth replaces them with
		// star-sized ones.
		if(hollowDrawable != null) {
			hollowBitmap = Bitmap.createBitmap(hollowDrawable.getIntrinsicWidth(),
					hollowDrawable.getIntrinsicHeight(), 
					ImageLoader.BITMAP_CONFIG);
		}
		if(filledDrawable != null) {
			filledBitmap = Bitmap.createBitmap(filledDrawable.getIntrinsicWidth(),
					filledDrawable.getIntrinsicHeight(), 
					ImageLoader.BITMAP_CONFIG);
		}
		
		Canvas filledCanvas = new Canvas(filledBitmap);
		filledDrawable.setBounds(0, 0, filledCanvas.getWidth(), filledCanvas.getHeight());
		filledDrawable.draw(filledCanvas);
		
		Canvas hollowCanvas = new Canvas(hollowBitmap);
		hollowDrawable.setBounds(0, 0, hollowCanvas.getWidth(), hollowCanvas.getHeight());
		hollowDrawable.draw(hollowCanvas);
		
		filledClipRect = new Rect();
		filledSrcRect = new Rect();
		readAttributes(context, attrs);
		
		setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setOnTouchListener(this);
	}
	
	/**
	 * A rating change listener callback.
	 * 
	 * @param listener rating callback
	 */
	public void setOnRatingChangeListener(RatingChangeListener listener) {
		ratingChangeListener = listener;
	}
	
	private void updateRating(float newRating, boolean notifyListener) {
		// Rounds to the nearest step: with stepSize 0.1, 3.47 gives round(34.7) = 35 steps, so
		// 3.5.
		float updatedRating = Math.round(newRating / stepSize) * stepSize;
		rating = updatedRating;

		// For 3.5, leftStarCount is 3 and the remainder 0.5, so the fourth star (index 3) is drawn
		// at half width while onDraw fills indexes 0 to 2.
		int leftStarCount = (int)updatedRating;
		int rightStarCount = leftStarCount + 1;
		float remainder = updatedRating - leftStarCount;
		
		// Remainders up to 0.05 count as whole stars and take the full-star branch.
		if (remainder > 0.05f) {
			// partially filled star after the full ones
			int left = leftStarCount * starSize + rightStarCount * starPadding;
			// left equals the left edge of starRects[leftStarCount]; the source rectangle takes
			// the same fraction of the bitmap width, so the star is cut rather than squeezed.
			filledClipRect.set(left, starPadding, (int)(starSize * remainder) + left, starSize + starPadding);
			
			if (filledBitmap != null) {
				filledSrcRect.set(0, 0, (int)(filledBitmap.getWidth() * remainder), filledBitmap.getHeight());
			}
		} else {
			// last full star
			int left = (leftStarCount - 1) * starSize + leftStarCount * starPadding;
			// For 3.0 left is the edge of starRects[2], so the third star is drawn whole; for 0
			// the rectangle runs from -starSize to 0, left of the view, so no star is filled.
			filledClipRect.set(left, starPadding, left + starSize, starSize + starPadding);
			
			if (filledBitmap != null) {
				filledSrcRect.set(0, 0, filledBitmap.getWidth(), filledBitmap.getHeight());
			}
		}

		if (notifyListener && ratingChangeListener != null) {
			// The listener is called on the main thread and reads rating when it runs, not when it
			// was posted.
			WorkService.runOnMain(() -> notifyRatingChanged());
		}
		
		// postInvalidate can be called from any thread.
		postInvalidate();
	}
	
	private void notifyRatingChanged() {
		ratingChangeListener.onRatingChanged(rating);
	}
	
	private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
        	return;
        }
        TypedArray a = null;
		try {
			int[] ids = R.styleable.ratingBar;
			a = context.obtainStyledAttributes(attrs, ids, 0, 0);
			// Attributes are applied in the order the TypedArray lists them, so a rating attribute
			// is rounded with whatever stepSize is set at that moment.
			for (int i = 0; i < a.getIndexCount(); i++) {
				int id = a.getIndex(i);
				if (id == R.styleable.ratingBar_maxRating) {
					maxRating = a.getInteger(id, 0);
				} else if (id == R.styleable.ratingBar_rating) {
					updateRating(a.getFloat(id, 0.0f), false);
				} else if (id == R.styleable.ratingBar_stepSize) {
					stepSize = a.getFloat(id, 0.0f);
				} else if (id == R.styleable.ratingBar_hollowColor) {
					setHollowColor(a.getColor(id, 0));
				} else if (id == R.styleable.ratingBar_filledColor) {
					setFilledColor(a.getColor(id, 0));
				} else if (id == R.styleable.ratingBar_ratingEnabled) {
					setRatingEnabled(a.getBoolean(id, true));
				} else if (id == R.styleable.ratingBar_starPadding) {
					setStarPadding(a.getDimensionPixelSize(id, starPadding));
				}
			}
		} finally {
			if (a != null) {
				a.recycle();
			}
		}
	}
	
	private void setParentScrollingEnabled(ViewParent parent, boolean enabled) {
		if (parent == null) {
			return;
		}
		
		// Walks up the parent chain to the nearest ScrollingToggle; if none exists nothing changes
		// and scrollingEnabled keeps its value.
		if (parent instanceof ScrollingToggle) {
			((ScrollingToggle) parent).setScrollingEnabled(enabled);
			scrollingEnabled = enabled;
		} else {
			setParentScrollingEnabled(parent.getParent(), enabled);
		}
	}

	/**
	 * Bind the rating bar to a participant and update votes from local data.
	 * 
	 * @param contest contest data
	 * @param participant participant data
	 */
	public void bind(BelsatroContestData contest, BelsatroContestParticipant participant) {
		// Without both keys a touch still changes the rating, but onTouch only logs instead of
		// submitting a vote.
		if (contest == null || participant == null) {
			contestKey = null;
			participantKey = null;
			return;
		}
		this.contestKey = contest.getContest_key();
		this.participantKey = participant.getParticipant_key();
		// Clears the previous participant's rating before the new data is applied.
		updateRating(0.0f, false);

		RatingConfig config = contest.getRatingConfig();
		if(config != null) {
			// configuration
			maxRating = config.getMax_rating();
			// setMaxRating only stores the value; star rectangles are rebuilt in setWidth, which
			// returns early while the width stays the same.
			setMaxRating(config.getMax_rating());
			maxVotes = config.getMax_votes_per_participant();
			// Example: a max rating of 5 and 10 votes per participant give a step of 0.5 stars per
			// vote, and 4 own votes then show (4 / 10) × 5 = 2.0 stars.
			setStepSize(maxRating / maxVotes);

			MyVotes votes = participant.getMy_votes();
			if (votes != null) {
				updateRating(((float) votes.getTotal_count()/ maxVotes)* maxRating, false);
			}
		}
	}
	
	/**
	 * @return max rating steps
	 */
	public float getMaxRating() {
		return maxRating;
	}
	
	/**
	 * @return the current rating
	 */
	public float getRating() {
		return rating;
	}
	
	/**
	 * @return get the step size
	 */
	public float getStepSize() {
		return stepSize;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Hollow stars are drawn first as the background, and filled stars are painted over them.
		for (Rect r : starRects) {
			canvas.drawBitmap(hollowBitmap, null, r, hollowPaint);
		}
		// Fills stars below index rating - 1: for 3.5 that is indexes 0 to 2, for 3.0 indexes 0
		// and 1; the remaining filled part comes from the clip rectangle below.
		for (int i=0; i<Math.min(rating - 1, starRects.size()); i++) {
			Rect r = starRects.get(i);
			canvas.drawBitmap(filledBitmap, null, r, filledPaint);
		}
		canvas.drawBitmap(filledBitmap, filledSrcRect, filledClipRect, filledPaint);
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Same star size formula as setWidth plus padding above and below: width 500, padding 10
        // and 5 stars give (500 - 60) / 5 = 88, so a height of 108.
        int height = (int) ((width - starPadding * (1 + maxRating)) / maxRating) + 2 * starPadding;
        setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Star geometry and bitmaps are rebuilt only when the width really changes.
		if (w != viewWidth) {
			setWidth(w);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Keeps parent views from taking over the gesture while the finger drags across the stars.
		view.getParent().requestDisallowInterceptTouchEvent(true);

		// The detector sees every event, even with rating disabled, so taps still reach the click
		// listener.
		gestureDetector.onTouchEvent(event);

		if(!ratingEnabled)
			return true; // not touchable

		if(event.getPointerCount() > 0) {

			float eventX = event.getX(0);

			// Requires starRects to be filled, that is, setWidth must have run.
			float firstRectStarLeft = starRects.get(0).left;
			float lastRectStarRight = starRects.get(starRects.size() - 1).right;

			if((eventX >= firstRectStarLeft)
					&& (eventX <= lastRectStarRight)) {

				// Maps x onto the span from the first star's left edge to the last star's right
				// edge: with edges 10 and 490, x = 250 gives 0.5 and, with 5 stars, a rating of
				// 2.5; touches outside the span leave the rating unchanged.
				float fraction = (eventX - firstRectStarLeft) / (lastRectStarRight - firstRectStarLeft);
				float newRating = fraction * maxRating;
				updateRating(Math.min(newRating, maxRating), false); // listener not notified
			}
		} else {
			// notify rating listener
			updateRating(rating, true);
			return true;
		}

		
		// Parent scrolling is switched off at finger down and back on at finger lift, so dragging
		// across the stars does not scroll the container.
		if(scrollingEnabled && event.getAction() == MotionEvent.ACTION_DOWN){
			setParentScrollingEnabled(this.getParent(), false);
		} else if(event.getPointerCount() <= 1 && event.getAction() == MotionEvent.ACTION_UP){
			if(!scrollingEnabled)
				setParentScrollingEnabled(this.getParent(), true);
			// The finger lifts: the rating set by the touch is final, so the listener hears of it.
			updateRating(rating, true);

			// only one finger is present
			if(contestKey != null && participantKey != null) {
				// update rating
				int ratingAmount = Math.round(maxVotes * (getRating() / maxRating));
				VoteService.getInstance().submitRating(contestKey, participantKey, ratingAmount, null, null, null);
			} else {
				Logger2.logDebug(LOGTAG, "No contestKey[%s] or participantKey[%s]", contestKey, participantKey);
			}
		}

		return true;
	}
	
	/**
	 * Set the star color identifier id from a color resource id.
	 * 
	 * @param resourceId color identifier id
	 */
	public void setColorResource(int resourceId) {
		setColor(ContextCompat.getColor(getContext(), resourceId));
	}
	
	/**
	 * Set the star color.
	 * 
	 * @param color star color value
	 */
	public void setColor(int color) {
		// One colour for hollow and filled stars alike, replacing separate colours set before.
		hollowPaint.setColorFilter(new PorterDuffColorFilter(color , PorterDuff.Mode.SRC_IN));
		filledPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		postInvalidate();
	}
	
	/**
	 * Set the filled star color from resource color.
	 * 
	 * @param resourceId color identifier id
	 */
	public void setFilledColorResource(int resourceId) {
		setFilledColor(ContextCompat.getColor(getContext(), resourceId));
	}
	
	/**
	 * Set the filled star color.
	 * 
	 * @param color colour value
	 */
	public void setFilledColor(int color) {
		filledPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		postInvalidate();
	}
	
	/**
	 * Set the hollow star color from resource color.
	 * 
	 * @param resourceId color identifier id
	 */
	public void setHollowColorResource(int resourceId) {
		setHollowColor(ContextCompat.getColor(getContext(), resourceId));
	}
	
	/**
	 * Set the hollow star color.
	 * 
	 * @param color colour value
	 */
	public void setHollowColor(int color) {
		hollowPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		postInvalidate();
	}
	
	/**
	 * Set the amount of stars shown.
	 * 
	 * @param maxRating number of stars
	 */
	public void setMaxRating(int maxRating) {
		// Only stores the count; the star layout follows at the next setWidth that sees a new
		// width.
		this.maxRating = maxRating;
	}
	
	@Override
	public void setOnClickListener(OnClickListener listener) {
		// Stored instead of being handed to View, because onTouch consumes all events and taps
		// arrive through the gesture detector.
		clickListener = listener;
	}
	
	/**
	 * Set the rating value.
	 * 
	 * @param rating rating value
	 */
	@Keep
	public void setRating(float rating) {
		updateRating(rating, false);
	}
	
	/**
	 * Set the rating enabled.
	 * 
	 * @param isEnabled rating possible to alter if enabled
	 */
	public void setRatingEnabled(boolean isEnabled) {
		ratingEnabled = isEnabled;
	}
	
	/**
	 * Set the star padding size.
	 * 
	 * @param pixels number of pixels
	 */
	public void setStarPadding(int pixels) {
		// Existing star rectangles keep the old spacing until setWidth rebuilds them.
		starPadding = pixels;
		postInvalidate();
	}
	
	/**
	 * Set the step size of one rating unit.
	 * 
	 * @param step step size
	 */
	public void setStepSize(float step) {
		// Applies to later roundings only; the current rating is not rounded again.
		stepSize = step;
	}
	
	/**
	 * Set the rating bar width.
	 * 
	 * @param width width in pixels
	 */
	public void setWidth(int width) {
		if (viewWidth == width) {
			return;
		}
		viewWidth = width;
		// Leaves equal gaps before, between and after the stars: width 500, padding 10 and 5 stars
		// give 88-pixel stars.
		starSize = (int) ((viewWidth - starPadding * (1 + maxRating)) / maxRating);
		
		// Old bitmaps are recycled before star-sized ones replace them, and each drawable is
		// rendered into its bitmap once, so onDraw only copies bitmaps.
		if (hollowBitmap != null) {
			hollowBitmap.recycle();
			hollowBitmap = null;
		}
		if (filledBitmap != null) {
			filledBitmap.recycle();
			filledBitmap = null;
		}
		hollowBitmap = Bitmap.createBitmap(starSize, starSize, ImageLoader.BITMAP_CONFIG);
		filledBitmap = Bitmap.createBitmap(starSize, starSize, ImageLoader.BITMAP_CONFIG);
		
		Canvas filledCanvas = new Canvas(filledBitmap);
		if (filledDrawable != null) {
			filledDrawable.setBounds(0, 0, filledCanvas.getWidth(), filledCanvas.getHeight());
			filledDrawable.draw(filledCanvas);
		}
		
		Canvas hollowCanvas = new Canvas(hollowBitmap);
		if (hollowDrawable != null) {
			hollowDrawable.setBounds(0, 0, hollowCanvas.getWidth(), hollowCanvas.getHeight());
			hollowDrawable.draw(hollowCanvas);
		}

		starRects.clear();
		// Star i starts at i × starSize + (i + 1) × padding: with 88 and 10, star 0 spans 10 to 98
		// and star 1 spans 108 to 196, all starting starPadding from the top.
		for (int i=0; i<maxRating; i++) {
			starRects.add(
					new Rect(
							i * starSize + starPadding * (i + 1), 
							starPadding, 
							(i + 1) * starSize + starPadding * (i + 1), 
							starSize + starPadding)
					);
		}
		
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		// The layout height becomes starSize when positive and falls back to wrap content
		// otherwise.
		if (starSize > 0) {
			layoutParams.height = starSize;
		} else {
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		setLayoutParams(layoutParams);
		
		// Recomputes the clip rectangles for the new geometry while keeping the current rating.
		updateRating(rating, false);
	}
}
