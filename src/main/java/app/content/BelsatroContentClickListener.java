package app.content;

import web.WebViewControl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import util.StringUtils;

import com.belsatro.sdk.activity.content.BelsatroOpaqueScreenActivity;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.web.BelsatroCCT;
import com.belsatro.sdk.activity.web.BelsatroTWA;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.app.BelsatroUpdatePolicy;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;

import app.log.Logger2;

import java.lang.ref.WeakReference;
import java.util.List;

import app.core.BelsatroSettings;

import events.EventBus;

public class BelsatroContentClickListener implements View.OnClickListener, View.OnLongClickListener {

	private static final String LOG_KEY = "OnBelsatroContentClick";
	/**
	 * Content type meaning none was set; the type is then taken from the internal url when building the intent
	 */
	private static final String NULL_CONTENT_TYPE = null;

	/**
	 * Types that keep the opaque screen activity even when intent_opaque is false.
	 */
	private static final String[] FORCED_SCREEN_TYPES = {"video"};

	private Integer mRequestCode = null;
	private long mLastClickTime;
	private String mContentType = NULL_CONTENT_TYPE;
	private String mTargetPackage;

	/**
	 * These are held weakly so the listener does not keep a screen alive. Either may be null or
	 * cleared by click time.
	 */
	private WeakReference<Activity> mActivityRef;
	private WeakReference<Context>  mContextRef;

	private boolean mCloseCurrentScreen = false;

	private View.OnClickListener mPreClickListener;
	private View.OnClickListener mPostClickListener;

	/**
	 * Values from all builders accumulate here. In the screen branch the whole bundle is sent as
	 * intent_popup_bundle.
	 */
	private final Bundle mExtras = new Bundle();

	// -------------------------------------------------------------------------
	// Public builders.
	// -------------------------------------------------------------------------
	/**
	 * <p>Stores the internal link; a screen link also sets the screen key and the link data is added to the extras</p>
	 * @param internalUrl String
	 * @return BelsatroContentClickListener
	 */
	public BelsatroContentClickListener setLink(final String internalUrl) {
		// A screen link also resets the content type to null through setScreenKey, so an explicit
		// type must be set after this call. The link data overwrites extras with the same keys.
		if (internalUrl != null && !TextUtils.isEmpty(internalUrl)) {
			LinkEngine engine = BelsatroUtil.link(internalUrl);
			if ("screen".equals(engine.getType())) {
				setScreenKey(engine.getKey());
			}
			mExtras.putAll(engine.getData());
		}
		// This is stored even when null or empty, which replaces any earlier link.
		mExtras.putString("intent_internal_url", internalUrl);
		return this;
	}

	public BelsatroContentClickListener setArticleKey(final String articleKey) {
		mExtras.putString("intent_article_key", articleKey);
		return this;
	}

	public BelsatroContentClickListener setVideoId(final String videoId) {
		mExtras.putString("intent_video_id", videoId);
		return this;
	}

	public BelsatroContentClickListener setImageId(final String imageId) {
		mExtras.putString("intent_image_id", imageId);
		return this;
	}

	/**
	 * Marks the request to be used to show images in select image mode
	 *
	 * @param requestId the select image request id
	 * @return BelsatroContentClickListener
	 */
	public BelsatroContentClickListener setSelectImageRequestId(int requestId) {
		mExtras.putInt("intent_select_image_request_id", requestId);
		// This replaces any earlier content type.
		setContentType("select_image");
		return this;
	}

	/**
	 * @param allowMultiSelect is true for multi select
	 * @return BelsatroContentClickListener
	 */
	public BelsatroContentClickListener setAllowMultiSelect(boolean allowMultiSelect) {
		mExtras.putBoolean("intent_allow_multi_select", allowMultiSelect);
		return this;
	}

	/**
	 * Sets the maximum select count, null removes it
	 *
	 * @param maxSelectCount Integer
	 * @return BelsatroContentClickListener
	 */
	public BelsatroContentClickListener setMaxSelectCount(Integer maxSelectCount) {
		// A null value removes the limit instead of storing a default.
		if (maxSelectCount != null) {
			mExtras.putInt("intent_max_select_count", maxSelectCount);
		} else {
			mExtras.remove("intent_max_select_count");
		}
		return this;
	}
	public BelsatroContentClickListener setAllowEmpty(boolean allowEmpty) {
		mExtras.putBoolean("intent_allow_empty", allowEmpty);
		return this;
	}

	public BelsatroContentClickListener setWebKey(final String webKey) {
		mExtras.putString("intent_web_key", webKey);
		return this;
	}

	public BelsatroContentClickListener setShareText(final String shareText) {
		mExtras.putString("intent_share_text", shareText);
		return this;
	}

	public BelsatroContentClickListener setUrl(String url) {
		if (!StringUtils.isNullOrEmpty(url) && !url.startsWith("http")) {
			url = "https://" + url;
		}

		mExtras.putString("intent_url", url);
		// we assume web type points to a web url
		if (StringUtils.equalsNullSafe(mContentType, NULL_CONTENT_TYPE)) {
			setContentType("web");
		}

		return this;
	}

	public BelsatroContentClickListener setContestKey(final String contestKey) {
		mExtras.putString("intent_contest_key", contestKey);
		return this;
	}

	public BelsatroContentClickListener setParticipantKey(final String participantKey) {
		mExtras.putString("intent_participant_key", participantKey);
		return this;
	}

	public BelsatroContentClickListener setScreenKey(final String screenKey) {
		mExtras.putString("screen_key", screenKey);
		// The screen is always resolved from the link, so any earlier content type is dropped.
		setContentType(NULL_CONTENT_TYPE);
		return this;
	}

	public BelsatroContentClickListener setPosition(final long position) {
		mExtras.putLong("intent_position", (int) position);
		return this;
	}

	public BelsatroContentClickListener setFeedKey(final String feedKey) {
		mExtras.putString("intent_feed_key", feedKey);
		return this;
	}

	private Intent createShareIntent(final Uri uri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("text/plain");

		String url = uri != null ? uri.getQueryParameter("url") : mExtras.getString("intent_share_url");
		if (url != null) {
			url = url.replaceFirst("[?|&]ctype=share", "");
			BelsatroAnalytic.create("share").addTags("click").addString("url", url).send();
			Logger2.logDebug(LOG_KEY, "Share: %s", url);
		}

		String title = this.mExtras.getString("intent_share_text");
		// EXTRA_TEXT is the title and url on two lines, the title alone, or the url alone. It may
		// be null when neither is present.
		if (!StringUtils.isNullOrEmpty(title)) {
			if (!StringUtils.isNullOrEmpty(url)) {
				intent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n%s", title, url));
			} else {
				intent.putExtra(Intent.EXTRA_TEXT, title);
			}
		} else {
			intent.putExtra(Intent.EXTRA_TEXT, url);
		}

		return intent;
	}

	/**
	 * <p><code>isPlaying = {true, false}</code></p>
	 *
	 * @param isPlaying true or false
	 * @return BelsatroContentClickListener
	 */
	public BelsatroContentClickListener setPlaying(final boolean isPlaying) {
		mExtras.putBoolean("intent_is_playing", isPlaying);
		return this;
	}

	/**
	 * @param showResult true or false
	 * @return BelsatroContentClickListener
	 */
	public BelsatroContentClickListener setShowResults(boolean showResult) {
		mExtras.putBoolean("intent_show_results", showResult);
		return this;
	}

	/**
	 * Sets the selected keys
	 *
	 * @param callToActionKeys the selected keys
	 * @return BelsatroContentClickListener
	 */
	public BelsatroContentClickListener setSelected(String[] callToActionKeys) {
		mExtras.putStringArray("intent_selected", callToActionKeys);
		return this;
	}

	public BelsatroContentClickListener setSurveyId(final String surveyId) {
		mExtras.putString("intent_survey_id", surveyId);
		return this;
	}

	public BelsatroContentClickListener setGalleryOnly(final boolean isGalleryOnly) {
		mExtras.putBoolean("intent_gallery_only", isGalleryOnly);
		return this;
	}

	public BelsatroContentClickListener setCameraOnly(final boolean cameraOnly) {
		mExtras.putBoolean("intent_camera_only", cameraOnly);
		return this;
	}

	public BelsatroContentClickListener setShopKey(final String shopKey) {
		mExtras.putString("intent_shop_key", shopKey);
		return this;
	}

	/**
	 * Sets the content type used to pick the screen to open
	 *
	 * @param contentType the content popup type
	 * @return BelsatroContentClickListener
	 */
	public BelsatroContentClickListener setContentType(final String contentType) {
		mContentType = contentType;
		return this;
	}

	public void setContext(Context context) {
		mContextRef = new WeakReference<>(context);
	}

	/**
	 * Sets the activity used to open the content, null clears it
	 *
	 * @param activity Activity
	 * @return BelsatroContentClickListener
	 */
	public BelsatroContentClickListener setActivity(Activity activity) {
		if (activity == null) {
			mActivityRef = null;
		} else {
			mActivityRef = new WeakReference<>(activity);
		}
		return this;
	}

	public BelsatroContentClickListener setContestType(String contestType) {
		mExtras.putString("intent_contest_type", contestType);
		return this;
	}

	public BelsatroContentClickListener setErrorInternalUrl(String errorUrl) {
		mExtras.putString("intent_error_internal_url", errorUrl);
		return this;
	}

	public BelsatroContentClickListener setOpaque(boolean opaque) {
		mExtras.putBoolean("intent_opaque", opaque);
		return this;
	}

	public BelsatroContentClickListener setOpenInBrowser(boolean browser) {
		mExtras.putBoolean("intent_open_in_browser", browser);
		return this;
	}

	/**
	 * The package buildIntent sets on the intent, e.g. the store app for an update link.
	 */
	public BelsatroContentClickListener setIntentPackage(String intentPackage) {
		mTargetPackage = intentPackage;
		return this;
	}

	public BelsatroContentClickListener setTitle(String title) {
		mExtras.putString("intent_title", title);
		return this;
	}

	public BelsatroContentClickListener addExtras(Bundle bundle) {
		mExtras.putAll(bundle);
		return this;
	}

	/**
	 * Whether the internal url points to the logout link
	 */
	private boolean isLogoutUrl() {
		String internalUrl = mExtras.getString("intent_internal_url");
		if (StringUtils.isNullOrEmpty(internalUrl)) {
			return false;
		}
		// This matches the logout link anywhere in the internal url, not only as a prefix.
		return internalUrl.contains("belsatro://logout");
	}

	public Intent createIntent(Context context) {
		return buildIntent(context, true);
	}

	/**
	 * Creates the intent based on this options object but does not open the content
	 *
	 * @param context context to user
	 * @param newActivity true if the intent should start the activity in a new task
	 * @return Intent intent to send to open
	 */
	public Intent buildIntent(final Context context, boolean newActivity) {
		String contentType = mContentType;
		String internalUrl = mExtras.getString("intent_internal_url", null);
		Uri internalUri = null;
		// We only know what we want based from a link
		if (TextUtils.equals(mContentType, NULL_CONTENT_TYPE) && !TextUtils.isEmpty(internalUrl)) {
			internalUri = Uri.parse(internalUrl);
			if ("belsatro".equals(internalUri.getScheme())) {
				contentType = internalUri.getAuthority();
			}

			BelsatroNavigationData.analyticsInternalUrl(internalUrl, mExtras.getString("screen_key"), "click");
		}

		// Attem to get a opaque screen activity
		Class<?> screenActivity = BelsatroOpaqueScreenActivity.class;

		// In the event that the popup activity has not been declared, we can not show full screen opaque popups
		if (!isActivityDeclared(BelsatroOpaqueScreenActivity.class.getName())) {
			screenActivity = BelsatroScreenActivity.class;

		} else if (!mExtras.getBoolean("intent_opaque")) {
			//Check if it should be a video
			boolean useVideoTranslucentView = false;
			for (String type : FORCED_SCREEN_TYPES) {
				if (!TextUtils.isEmpty(type) && ((type.equals(mContentType) || type.equals(contentType)))) {
					useVideoTranslucentView = true;
				}
			}
			//Content not right for opaque screen, force to an non-opaque activity
			if(!useVideoTranslucentView) {
				screenActivity = BelsatroScreenActivity.class;
			}
		}

		//Preparing intent
		Intent intent = null;

		// Share is checked before every other type. internalUri is non-null only when the type
		// came from the link; otherwise the share url is read from the intent_share_url extra.
		if ("share".equalsIgnoreCase(mContentType) || "share".equalsIgnoreCase(contentType)) {
			return createShareIntent(internalUri);
		}

		// A null intent here makes openContent log and start nothing.
		if ("shop".equals(mContentType) && BelsatroSettings.getCache().getShopManager() == null) {
			return null;
		}

		// for the browser we need just the url, if in context of internal url we try get it from there
		if ("browser".equals(mContentType) || (TextUtils.equals(contentType, "web") && mExtras.getBoolean("intent_open_in_browser", false)) || TextUtils.equals(contentType, "browser")) {
			String url = mExtras.getString("intent_url", null);

			// in case of link, the url is taken from its "url" query parameter
			if (TextUtils.isEmpty(url) && internalUri != null) {
				List<String> encoded = internalUri.getQueryParameters("url");
				url = encoded != null && !encoded.isEmpty() ? encoded.get(0) : null;
			}

			if (url == null) {
				url = "about:blank";
			}

			Uri uri = Uri.parse(url);

			WebViewControl.onOpenUrl(url);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			if (!TextUtils.isEmpty(mTargetPackage)) {
				Logger2.logDebug(LOG_KEY, "intentPackage: %s", mTargetPackage);
				intent.setPackage(mTargetPackage);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			intent = new Intent(context, screenActivity);

			if (!TextUtils.isEmpty(mTargetPackage)) {
				intent.setPackage(mTargetPackage);
			}

			Logger2.logDebug(LOG_KEY, "on BelsatroContentType[%s] click", mContentType);
			// Extras are listed only when logging is on, to skip the loop otherwise.
			if (Logger2.isEnabled()) {
				for (String key : mExtras.keySet()) {
					Logger2.logDebug(LOG_KEY, "\t%s: %s", key, mExtras.get(key));
				}
			}

			// TWA and CCT intents are returned before mExtras is attached, so they carry only
			// intent_url and always use NEW_TASK, whatever newActivity says.
			if ("twa".equals(mContentType) || "twa".equals(contentType)) {
				return createTwaIntent(context);
			} else if ("cct".equals(mContentType) || "cct".equals(contentType)) {
				return createCctIntent(context);
			} else {
				intent.putExtra("intent_popup_bundle", mExtras);
				// This carries the explicitly set type, which is null when the type was derived
				// from the link, not the derived contentType.
				intent.putExtra("intent_belsatro_content_type", mContentType);
				if (newActivity) {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
			}
		}

		return intent;
	}

	public void openContent() {
		Logger2.logDebug(LOG_KEY, "open content");
		String linkUrl = mExtras.getString("intent_internal_url");

		// if we have a navigation key and undefined allow nothing else
		if (BelsatroUtil.link().isNavigationUndefined(linkUrl)) {
			Logger2.logInfo(LOG_KEY, "Navigation is undefined, not doing anything! internalUrl[%s]", mExtras.getString("intent_internal_url"));
			return;
		}

		if (isLogoutUrl()) {
			BelsatroSettings.getDataStore().logout();
			return;
		}
		// An app link opens that app, as a navigation view's app link does.
		if ("app".equals(BelsatroUtil.link(linkUrl).getType())) {
			BelsatroSettings.getStartSettings().openApp(BelsatroUtil.link(linkUrl).getKey());
			return;
		}

		// Resolve context
		Context context = resolveContext();
		Activity activity = mActivityRef != null ? mActivityRef.get() : null;
		if (context == null) {
			context = BelsatroSettings.getContext();
		}
		Intent intent = createIntent(context);
		if (intent != null) {
			try {
				Logger2.logDebug(LOG_KEY, "openIntent: %s", intent.toString());

				// A result request needs a live activity. Without one, the exception is thrown
				// into the catch below and only logged.
				if (mRequestCode != null) {
					if (activity != null) {
						ActivityCompat.startActivityForResult(activity, intent, mRequestCode, null);
					} else {
						throw new IllegalStateException("Unable to start Activity[null] for result with requestCode[" + mRequestCode + "]");
					}
				} else {
					ContextCompat.startActivity(context, intent, null);
				}
			} catch (Exception e) {
				Logger2.logInfoThrowable(e, LOG_KEY, "Unable to resolve activity for intent: %s", intent.toString());
			}
		} else {
			Logger2.logInfo(LOG_KEY, "Unable to resolve activity for intent: null");
		}

		//A few screen types should be able to close the current screen as part of what they do.
		if (mCloseCurrentScreen) {
			// It finishes the activity directly when there is one. Otherwise it only posts an
			// event.
			if (context instanceof Activity) {
				((Activity) context).finish();
			} else {
				EventBus.getInstance().sendWhat(55);
			}
		}
	}

	private Context resolveContext() {
		Context context = null;
		// A set activity reference takes priority: if it was cleared, the context reference is not
		// consulted and the application context is used instead.
		if (mActivityRef != null) {
			context = mActivityRef.get();
		} else if (mContextRef != null) {
			context = mContextRef.get();
		}
		if (context == null) {
			context = BelsatroSettings.getContext();
		}
		return context;
	}

	@Override
	public boolean onLongClick(View view) {
		// A long click bypasses the debounce and context capture, and always consumes the event.
		openContent();
		return true;
	}

	@Override
	public void onClick(View v) {
		long now = System.currentTimeMillis();
		// Ignore repeated clicks within 1500 ms
		if (now - mLastClickTime > 1500) {
			captureContext(v);

			mLastClickTime = now;

			if (mPreClickListener != null) {
				mPreClickListener.onClick(v);
			}

			openContent();

			if (mPostClickListener != null) {
				mPostClickListener.onClick(v);
			}
		}
	}

	/**
	 * This compares the fully qualified class name against the manifest's activity entries. Any
	 * lookup failure counts as not declared.
	 */
	private static boolean isActivityDeclared(String activityName) {
		// If the class is null or empty, it's just not declared
		if (TextUtils.isEmpty(activityName)) {
			return false;
		}

		Context context = BelsatroSettings.getContext().getApplicationContext();
		PackageInfo pi = null;

		try {
			// Try get the info for this activity in the package
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

		} catch (Exception e) {
			// If we get an exception, it is logged and the package info will just be null
			Logger2.logInfoThrowable(e, LOG_KEY, "Error checking activity declaration: %s", activityName);
		}

		// If the package info is null, then it is not declared
		if (pi == null) {
			return false;
		}

		// If the activities is null, then no activities has been declared so it can not be declared
		if (pi.activities == null) {
			return false;
		}

		// Loop all the activities
		for (ActivityInfo info : pi.activities) {

			// If the activity is null so is the name, skip it
			if (info == null) {
				continue;
			}

			// if the name equals, we have found the activity
			if (activityName.equals(info.name)) {
				return true;
			}
		}

		// In  the end, the activity that was used for searching was not declared.
		return false;
	}

	public BelsatroContentClickListener applyImage(BelsatroImageData imageData) {
		setImageId(imageData.getImage_id());
		// An explicitly set type wins; "image" is only a default.
		if (TextUtils.equals(mContentType, NULL_CONTENT_TYPE)) {
			setContentType("image");
		}
		return this;
	}

	public BelsatroContentClickListener applyVideo(BelsatroVideoData videoData) {
		setVideoId(videoData.getVideo_id());
		if (TextUtils.equals(mContentType, NULL_CONTENT_TYPE)) {
			setContentType("video");
		}
		return this;
	}

	public BelsatroContentClickListener applyNavigation(BelsatroNavigationData navigationData) {
		setScreenKey(navigationData.getScreen_key());
		setLink(navigationData.getInternal_url());
		setErrorInternalUrl(navigationData.getError_internal_url());
		// Default to finding the click type by the key
		setContentType(NULL_CONTENT_TYPE);
		mCloseCurrentScreen = navigationData.isIs_close_current_screen();
		return this;
	}

	public BelsatroContentClickListener applyContest(BelsatroContestData contestData) {
		setContestKey(contestData.getContest_key());
		setImageId(contestData.getImage_id());
		setContestType(contestData.getContest_type());
		if (TextUtils.equals(mContentType, NULL_CONTENT_TYPE)) {
			setContentType("contest");
		}
		return this;
	}

	public BelsatroContentClickListener applyParticipant(BelsatroContestParticipant participant) {
		String contestKey = participant.getContest_key();
		String imageId = participant.getImage_id();

		setContestKey(contestKey);
		setParticipantKey(participant.getParticipant_key());
		setImageId(imageId);
		if (TextUtils.equals(mContentType, NULL_CONTENT_TYPE)) {
			setContentType("participant");
		}

		return this;
	}

	public BelsatroContentClickListener applyArticle(BelsatroArticleData articleData) {
		setArticleKey(articleData.getArticle_key());
		if (TextUtils.equals(mContentType, NULL_CONTENT_TYPE)) {
			setContentType("article");
		}
		return this;
	}

	public BelsatroContentClickListener applyUpdatePolicy(BelsatroUpdatePolicy updatePolicy) {
		// This always overrides any earlier type, unlike the other apply methods, which keep an
		// explicit type.
		setContentType("update");
		setTitle(updatePolicy.getTitle());
		mExtras.putString("intent_update_policy", updatePolicy.getPolicy());
		BelsatroArticleData articleData = updatePolicy.getArticle();
		if (articleData != null) {
			setArticleKey(articleData.getArticle_key());
		}
		return this;
	}

	// -------------------------------------------------------------------------
	// Static Builders.
	// -------------------------------------------------------------------------
	public static BelsatroContentClickListener fromLink(String url) {
		// The type is left unset, so buildIntent derives it from the link.
		BelsatroContentClickListener listener =  new BelsatroContentClickListener();
		listener.setLink(url);
		return listener;
	}

	// -------------------------------------------------------------------------
	// Helper stuff.
	// -------------------------------------------------------------------------
	private void captureContext(View view) {
		if (view == null) {
			return;
		}
		Context preservedContext = null;
		if (mActivityRef != null) {
			preservedContext = mActivityRef.get();
		} else if (mContextRef != null) {
			preservedContext = mContextRef.get();
		}

		// The view's context is stored only when no live activity or context is already held.
		if (preservedContext == null) {
			setContext(view.getContext());
		}
	}

	private Intent createCctIntent(Context context) {
		String url = mExtras.getString("intent_url", null);
		String internalUrl = mExtras.getString("intent_internal_url", null);
		Uri internalUri = null;
		// We only know what we want based from a link
		if (TextUtils.equals(mContentType, NULL_CONTENT_TYPE) && !TextUtils.isEmpty(internalUrl)) {
			internalUri = Uri.parse(internalUrl);
		}

		// in case of link
		if (TextUtils.isEmpty(url) && internalUri != null) {
			List<String> encoded = internalUri.getQueryParameters("url");
			url = encoded != null && !encoded.isEmpty() ? encoded.get(0) : null;
		}

		if (url == null) {
			url = "about:blank";
		}

		Intent intent = new Intent(context, BelsatroCCT.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("intent_url", url);
		return intent;
	}

	private Intent createTwaIntent(Context context) {
		String url = mExtras.getString("intent_url", null);
		String internalUrl = mExtras.getString("intent_internal_url", null);
		Uri internalUri = null;
		// We only know what we want based from a link
		if (StringUtils.equalsNullSafe(mContentType, NULL_CONTENT_TYPE) && !TextUtils.isEmpty(internalUrl)) {
			internalUri = Uri.parse(internalUrl);
		}

		// in case of link
		if (TextUtils.isEmpty(url) && internalUri != null) {
			List<String> encoded = internalUri.getQueryParameters("url");
			url = encoded != null && !encoded.isEmpty() ? encoded.get(0) : null;
		}

		if (url == null) {
			url = "about:blank";
		}

		Intent intent = new Intent(context, BelsatroTWA.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("intent_url", url);
		return intent;
	}
}
