/*
 * Shows one contest in an inflated layout, driven by a contest key that comes from the contestKey
 * XML attribute or from setContestIdentifier. Setting the key starts an asynchronous Realm read
 * that copies the stored contest into the contest field. The read's success callback runs
 * updateViews, which fills the title, times, vote count, cover image and click handler. When
 * nothing is stored under the key, a network fetch runs with the spinner shown, and on success the
 * Realm read is repeated. The click area stays hidden until a contest has been bound.
 */
package com.belsatro.sdk.util.view.contest;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.time.TimeView;

import app.content.BelsatroContentClickListener;
import app.core.BelsatroSettings;
import app.request.ApiService;
import app.resources2.ResourceIds;
import app.resources2.StringRes;
import contest.request.FetchContestRequest;

import io.realm.Realm;

import okhttp3.Response;

import util.StringUtils;

/**
 * A view showing a single contest.
 */
public class BelsatroContestView extends FrameLayout {
	
	/** 
     * A loader.
     */
	private ProgressBar progressBar;
	
	/**  
     * A cached contest identifier.
     */
	private String contestIdentifier;
	
	/** 
     * A cached contest data.
     */
	private BelsatroContestData contest;
	
	/** 
     * A contest time interval view.
     */
	public TimeView endTimeView;
	
    /**
     * A contest start time.
     */
	public TextView timeAgoText;
	
    /**
     * A contest action button.
     */
	public ImageButton actionButton;
	
    /**
     * A contest total votes.
     */
	public TextView voteCountText;
	
	/**
     * A contest title.
     */
	public TextView titleText;
	
	/**
     * A contest cover image view.
     */
	public ImageView image;
	
	/**
     * A cover image click area.
     */
	public View clickArea;
	
    /**
     * An entering animation for the cover image.
     */
	public Animation animation; 
	
	/**
	 * Inflation must come before the attributes are read, because a contestKey attribute at once
	 * starts a load whose callback writes into the child views found by initViews.
	 */
	public BelsatroContestView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
		readAttributes(context, attrs);
	}
	
	/**
	 * Set the contest key attribute.
	 * 
	 * @param contestIdentifier contest key identifier
	 */
	public void setContestIdentifier(String contestIdentifier) {
		// A non-empty key starts a new Realm read; an empty or null key is only stored and the
		// views stay as they are.
		this.contestIdentifier = contestIdentifier;
		loadContestAsync();
	}
	
	/**
	 * Set the click area enabled.
	 *  
	 * @param isEnabled whether the click area reacts to clicks
	 */
	public void setActionEnabled(boolean isEnabled) {
		clickArea.setEnabled(isEnabled);
	}
	
	private void initViews(Context context) {
		// The layout is attached to this frame (attachToRoot true), so the findViewById lookups
		// below search the inflated children.
		LayoutInflater.from(context).inflate(R.layout.contestView, this, true);
		progressBar = (ProgressBar) findViewById(R.id.contestProgress);
		BelsatroUtil.color().setupSpinnerColorResource(progressBar, R.color.spinner);
		
		animation = AnimationUtils.loadAnimation(getContext(), R.anim.imageEnter);
		image = (ImageView)findViewById(R.id.contestImage);
		endTimeView = (TimeView)findViewById(R.id.contestEndTime);
		timeAgoText = (TextView)findViewById(R.id.contestTimeAgo);
		actionButton = (ImageButton)findViewById(R.id.contestActionButton);
		voteCountText = (TextView)findViewById(R.id.contestVoteCount);
		clickArea = findViewById(R.id.contestClickArea);
		titleText = (TextView)findViewById(R.id.contestTitle);
		
		// Hidden until updateViews has a contest, so nothing can be tapped before a click listener
		// carrying contest data is set.
		clickArea.setVisibility(View.GONE);
		endTimeView.setShowSeconds(false);
	}
	
	private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
        	return;
        }
        // Declared outside the try so finally can recycle it even when reading an attribute
        // throws.
        TypedArray a = null;
		try {
			int[] ids = R.styleable.contestView;
			a = context.obtainStyledAttributes(attrs, ids, 0, 0);
			if (a == null) {
				return;
			}
	        for (int i = 0; i < a.getIndexCount(); i++) {
	            int id = a.getIndex(i);
	            if (id == R.styleable.contestView_contestKey) {
	            	setContestIdentifier(a.getString(id));
	            }
	        }
		} finally {
			if (a != null) {
				a.recycle();
			}
		}
	}
	
	private void updateViews() {
		// No stored contest: fetch it over the network instead; the fetch callback runs
		// loadContestAsync again, which comes back here with the new Realm result.
		if (contest == null) {
			fetchContest();
			return;
		}
		progressBar.setVisibility(GONE);
		// The key is taken from the loaded data, so later reloads use the key the contest itself
		// reports.
		contestIdentifier = contest.getContest_key();
		titleText.setText(contest.getTitle());
		endTimeView.setEndTime(contest.getEnd());
		
		BelsatroUtil.text(voteCountText).formatNumber(contest.getTotal_vote_count());
		timeAgoText.setText(BelsatroUtil.time().timeAgo(contest.getStart(), true));
		
		final ImageRequest request = contest.getImageChooser();
		BelsatroImageData belsatroImage = contest.getImage();
		if(belsatroImage != null) {
			// Sizes the image view from the stored ratio and this view's current width before the
			// image arrives.
			BelsatroUtil.view(image).setupViewHeight(belsatroImage.getRatio(), getWidth()); // setup image view height
		}
		request
			.setPlaceholder(R.color.imageBackground)
			.setEnterAnimation(animation)
			.showIn(image);
		
		clickArea.setVisibility(View.VISIBLE);
		clickArea.setOnClickListener(new BelsatroContentClickListener().applyContest(contest));
		
		// Running contests show a countdown with a prefix in the running colour; ended ones
		// replace the countdown with a fixed text in the accent colour.
		if (contest.isRunning()) {
			// Clearing the custom text matters when this view was earlier bound to an ended
			// contest, which would otherwise keep showing the ended text.
			endTimeView.setCustomText(null);
			
			int resourceColor = getResources().getColor(R.color.runningText);
			endTimeView.setPrefix(BelsatroSettings.getResourceString(R.string.runningPrefix));
			endTimeView.setTextColor(resourceColor);
		} else {
			endTimeView.setCustomText(BelsatroSettings.getResourceString(R.string.endedText));
			
			int resourceColor = getResources().getColor(R.color.accent);
			endTimeView.setTextColor(resourceColor);
		}
	}
	
	private void fetchContest() {	
		// Same emptiness test as loadContestAsync, so a fetch starts only with a usable key.
		if(StringUtils.isNullOrEmpty(contestIdentifier)) {
			return; // no valid contest id
		}

		progressBar.setVisibility(View.VISIBLE);
		ApiService.getInstance().execute(new FetchContestRequest(contestIdentifier) {
			@Override
			public void onSuccess2(int statusCode, Response response) {
				// The superclass handling runs first, so the request finishes its own response
				// work before the Realm read is repeated.
				super.onSuccess2(statusCode, response);
				reloadContest(BelsatroContestView.this);
			}
		});
	}
	
	private static void reloadContest(BelsatroContestView view) {
		view.loadContestAsync();
	}
	
	private void loadContestFromRealm(Realm realm) {
		// Null here makes updateViews fall back to a network fetch.
		BelsatroContestData events = BelsatroContestData.getContest(realm, contestIdentifier);
		if(events != null) {
			// copyFromRealm gives a detached object, so updateViews can still read its fields
			// after the transaction's Realm instance is closed.
			contest = realm.copyFromRealm(events); // copy from realm
		} else {
			contest = null;
		}
	}
	
	private void loadContestAsync() {
		if(TextUtils.isEmpty(contestIdentifier)) {
			return;
		}
		
		// The read runs inside an asynchronous Realm transaction, and updateViews runs only from
		// its success callback.
		BelsatroContestView view = BelsatroContestView.this;
		BelsatroRealmHelper
			.transaction((realm) -> { view.loadContestFromRealm(realm); })
			.onSuccess(() -> {
				view.updateViews();
			})
			.runTransactionAsync();
	}
}
