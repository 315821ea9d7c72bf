/*
 * Stores the configuration of one app, keyed by app_key, as a Realm object and merges server JSON
 * into it. getAppData only looks up a stored row, while readAppData finds or creates the row,
 * returns early when RealmModelHelper.isOutdated holds for a stored row, stamps
 * internalUpdateTime, then walks the JSON keys. Each nested section is read by its own reader and
 * copied into the same realm before it is linked. Because of those copies, and because a found row
 * is written in place, readAppData must run inside a write transaction on the realm it is given.
 * Accessors route through realmGet$/realmSet$ so a Realm proxy can serve stored values.
 */
package com.belsatro.sdk.db.realm.model.app;

import android.text.TextUtils;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.consent.ConsentSettingsData;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.helper.DataUpdateUtil;
import app.log.Logger2;
import app.resources2.RealmModelHelper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A realm object for holding the app data.
 */
public class BelsatroAppData extends RealmObject implements DataUpdateInterface,
		com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface {

	/**
	 * Log tag for the custom data parse failure.
	 */
	private static final String TAG = "BelsatroAppData";

	/**
	 * The primary key allows at most one row per app_key; getAppData and readAppData both locate
	 * the row by it.
	 */
	@PrimaryKey
	private String app_key;
	private Date updated;
	private String app_name;
	private String navigation_fallback_screen_key;
	private String custom_data;

	/**
	 * Links to other Realm objects; readAppData replaces each link as a whole whenever its JSON
	 * key is present.
	 */
	private StudioAppProfile studio_app_profile;
	private BelsatroUpdatePolicy update_policy;
	private BelsatroNavigationData default_nav_item;
	private BelsatroToolbarData toolbar;
	private BelsatroSplashData splash_screen;
	private BelsatroAppConfig config;
	private TopicData app_wide_topic;
	private BelsatroImageData image;
	private BelsatroStyle style;
	private RealmList<BelsatroScreenData> app_screens;

	/**
	 * These annotations only affect Gson mapping of this class; readAppData fills the field from
	 * the "consent_setup" key instead.
	 */
	@Expose
	@SerializedName("consent")
	private ConsentSettingsData consent;
	private BelsatroShareSettings share_settings;

	/**
	 * Set to the current time by readAppData whenever it goes on to merge JSON, and exposed
	 * through DataUpdateInterface.
	 */
	private Date internalUpdateTime;

	public BelsatroAppData() {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	/**
	 * Retrieve any offline data from Realm. Will be
	 * null if no offline data is available for the passed
	 * app's key.
	 *
	 * @param realm Realm to use to retrieve the data.
	 * @param app_key The app key to retrieve the data for.
	 * @return The offline app data or null if such does not
	 *         exist.
	 */
	public static BelsatroAppData getAppData(final Realm realm, final String app_key) {
		// A null key returns null without running a query; for any other key findFirst yields null
		// when no row matches.
		if(app_key == null)
			return null;

		return realm.where(BelsatroAppData.class)
				.equalTo("app_key", app_key)
				.findFirst();
	}

	/**
	 * Reads one JSON object from the stream with the BelsatroUtil helper and hands it to the
	 * JsonObject overload, so a null result there also ends in null.
	 */
	public static BelsatroAppData readAppData(Realm realm, com.google.gson.stream.JsonReader source) {
		return readAppData(realm, BelsatroUtil.api().readJsonObject(source));
	}

	public static BelsatroAppData readAppData(Realm realm, JsonObject json) {
		if(json == null)
			return null;

		JsonElement app_key_elem = json.get("app_key");
		// Without an app_key the payload cannot be matched to a row, so nothing is created or
		// changed.
		if(app_key_elem == null)
			return null;

		String app_key = app_key_elem.getAsString();
		// A found row is managed, so every setter below writes straight to the stored data.
		BelsatroAppData data = RealmModelHelper.findByPrimaryKey(realm, BelsatroAppData.class, app_key);

		if(data != null) {
			// When the helper's check on the "updated" field holds, the stored row is returned
			// untouched and none of the fields below are read.
			if(RealmModelHelper.isOutdated(data, "updated", json)) {
				return data;
			}
		}

		if(data == null) {
			// A new object is unmanaged and is not copied into the realm by this method, so the
			// returned object is only stored if the caller copies it; the key is set first so the
			// object always carries it.
			data = new BelsatroAppData();
			data.setApp_key(app_key);
		}

		// Stamped before the field loop, so the time marks the start of this merge and is set even
		// when the JSON holds only app_key.
		data.setInternalUpdateTime(new Date());

		// Used for config and consent_setup, the two sections mapped directly by Gson instead of
		// by a dedicated reader.
		final Gson gson = BelsatroRealm.getGsonParser();
		final Iterator<Map.Entry<String, JsonElement>> it = json.entrySet().iterator();

		while(it.hasNext()) {
			Map.Entry<String, JsonElement> entry = it.next();
			String key = entry.getKey();

			// Keys not listed are ignored, and a field whose key is absent keeps its stored value,
			// so a partial payload only changes the fields it names.
			switch (key) {
				case "updated": {
					String date_txt = entry.getValue().getAsString();
					// An empty date string leaves the previous updated value in place instead of
					// clearing it.
					if(!TextUtils.isEmpty(date_txt)) {
						data.setUpdated(BelsatroUtil.time().parseServerTime(date_txt));
					}
					break;
				}

				case "app_name": {
					data.setApp_name(entry.getValue().getAsString());
					break;
				}

				case "navigation_fallback_screen_key": {
					data.setNavigation_fallback_screen_key(entry.getValue().getAsString());
					break;
				}

				case "custom_data": {
					// The value must be a JSON object; it is stored as its text and parsed back by
					// getCustom_data.
					data.setCustom_data(entry.getValue().getAsJsonObject().toString());
					break;
				}

				case "studio_app_profile": {
					// Each reader may return null, which skips the copy and clears the link; a
					// non-null result is unmanaged, and copyToRealm inserts it as a new row before
					// linking.
					StudioAppProfile profile = StudioAppProfile.readAppProfile(realm, entry.getValue().getAsJsonObject());
					if(profile != null) {
						profile = realm.copyToRealm(profile);
					}
					data.setStudio_app_profile(profile);
					break;
				}

				case "update_policy": {
					BelsatroUpdatePolicy policy = BelsatroUpdatePolicy.readUpdatePolicy(realm, entry.getValue().getAsJsonObject());
					if(policy != null) {
						policy = realm.copyToRealm(policy);
					}
					data.setUpdate_policy(policy);
					break;
				}

				case "default_nav_item": {
					BelsatroNavigationData nav = BelsatroNavigationData.readNavigation(realm, entry.getValue().getAsJsonObject());
					if(nav != null) {
						nav = realm.copyToRealm(nav);
					}
					data.setDefault_nav_item(nav);
					break;
				}

				case "toolbar": {
					BelsatroToolbarData toolbar = BelsatroToolbarData.readToolbarData(realm, entry.getValue().getAsJsonObject());
					if(toolbar != null) {
						toolbar = realm.copyToRealm(toolbar);
					}
					data.setToolbar(toolbar);
					break;
				}

				case "splash_screen": {
					BelsatroSplashData splash = BelsatroSplashData.readSingleSplashData(realm, entry.getValue().getAsJsonObject());
					if(splash != null) {
						splash = realm.copyToRealm(splash);
					}
					data.setSplash_screen(splash);
					break;
				}

				case "config": {
					// Gson builds the whole config object from the JSON value in one step, and the
					// result is copied in without a null check.
					BelsatroAppConfig config = gson.fromJson(entry.getValue(), BelsatroAppConfig.class);
					config = realm.copyToRealm(config);
					data.setConfig(config);
					break;
				}

				case "app_wide_topic": {
					TopicData topic = TopicData.readTopicData(realm, entry.getValue().getAsJsonObject());
					if(topic != null) {
						// copyToRealmOrUpdate needs a primary key and overwrites any row with the
						// same key, so a topic shared with other data is updated in place rather
						// than duplicated.
						topic = realm.copyToRealmOrUpdate(topic);
					}
					data.setApp_wide_topic(topic);
					break;
				}

				case "consent_setup": {
					// Read from "consent_setup" and merged by primary key like the topic above.
					ConsentSettingsData consent = gson.fromJson(entry.getValue(), ConsentSettingsData.class);
					if(consent != null) {
						consent = realm.copyToRealmOrUpdate(consent);
					}
					data.setConsent(consent);
					break;
				}

				case "image": {
					BelsatroImageData image = BelsatroImageData.readSingleImage(realm, entry.getValue().getAsJsonObject());
					if(image != null) {
						// Same rule for BelsatroImageData: a primary key is required and a
						// matching row is overwritten.
						image = realm.copyToRealmOrUpdate(image);
					}
					data.setImage(image);
					break;
				}

				case "style": {
					BelsatroStyle style = BelsatroStyle.readStyle(realm, entry.getValue().getAsJsonObject());
					if(style != null) {
						style = realm.copyToRealm(style);
					}
					data.setStyle(style);
					break;
				}

				case "app_screens": {
					// The value must be a JSON array; a fresh list is built in the array's order
					// and replaces the stored list as a whole, so screens missing from the payload
					// are unlinked.
					final JsonArray array = entry.getValue().getAsJsonArray();
					final RealmList<BelsatroScreenData> list = new RealmList<>();

					final int size = array.size();
					for(int i = 0; i < size; i++) {

						// Each element must be a JSON object; every screen is merged by primary
						// key, so a screen listed in several apps stays a single row.
						BelsatroScreenData screen = BelsatroScreenData.readScreenData(realm, array.get(i).getAsJsonObject());
						if(screen != null) {
							screen = realm.copyToRealmOrUpdate(screen);
						}
						list.add(screen);
					}
					data.setApp_screens(list);
					break;
				}

				case "share_settings": {
					BelsatroShareSettings share_settings = BelsatroShareSettings.readData(realm, entry.getValue().getAsJsonObject());
					if(share_settings != null) {
						share_settings = realm.copyToRealm(share_settings);
					}
					data.setShare_settings(share_settings);
					break;
				}
			}
		}
		// The result is the managed row when one was found, otherwise the new unmanaged object.
		return data;
	}

	@Override
	public Date getInternalUpdateTime() {
		return realmGet$internalUpdateTime();
	}

	@Override
	public void setInternalUpdateTime(final Date internalUpdateTime) {
		realmSet$internalUpdateTime(internalUpdateTime);
	}

	/**
	 * Both DataUpdateInterface checks pass this object to DataUpdateUtil, which decides them from
	 * its stored data.
	 */
	@Override
	public Date getInternalActiveUpdateTime() {
		return DataUpdateUtil.getUpdateDate(this);
	}

	@Override
	public boolean hasActiveData() {
		return DataUpdateUtil.isDataUpdated(this);
	}

	public String getApp_key() {
		return realmGet$app_key();
	}

	public void setApp_key(final String app_key) {
		realmSet$app_key(app_key);
	}

	public Date getUpdated() {
		return realmGet$updated();
	}

	/**
	 * Returns this so a call can be chained with further calls on the same object.
	 */
	public BelsatroAppData setUpdated(final Date updated) {
		realmSet$updated(updated);
		return this;
	}

	public String getApp_name() {
		return realmGet$app_name();
	}

	public void setApp_name(final String app_name) {
		realmSet$app_name(app_name);
	}

	public String getNavigation_fallback_screen_key() {
		return realmGet$navigation_fallback_screen_key();
	}

	public void setNavigation_fallback_screen_key(final String navigation_fallback_screen_key) {
		realmSet$navigation_fallback_screen_key(navigation_fallback_screen_key);
	}

	/**
	 * Parses the stored text into a new JSONObject on every call; unset text or text that is not
	 * valid JSON yields null, and only the latter is logged.
	 */
	public JSONObject getCustom_data() {
		try {
			if(realmGet$custom_data() == null)
				return null;
			return new JSONObject(realmGet$custom_data());
		} catch(JSONException e) {
			Logger2.logInfo(TAG, "Unable to make custom data JSON");
		}
		return null;
	}

	public void setCustom_data(final String custom_data) {
		realmSet$custom_data(custom_data);
	}

	public StudioAppProfile getStudio_app_profile() {
		return realmGet$studio_app_profile();
	}

	public void setStudio_app_profile(StudioAppProfile studio_app_profile) {
		realmSet$studio_app_profile(studio_app_profile);
	}

	public BelsatroUpdatePolicy getUpdate_policy() {
		return realmGet$update_policy();
	}

	public void setUpdate_policy(BelsatroUpdatePolicy update_policy) {
		realmSet$update_policy(update_policy);
	}

	public BelsatroNavigationData getDefault_nav_item() {
		return realmGet$default_nav_item();
	}

	public void setDefault_nav_item(BelsatroNavigationData default_nav_item) {
		realmSet$default_nav_item(default_nav_item);
	}

	public BelsatroToolbarData getToolbar() {
		return realmGet$toolbar();
	}

	public void setToolbar(BelsatroToolbarData toolbar) {
		realmSet$toolbar(toolbar);
	}

	public BelsatroSplashData getSplash_screen() {
		return realmGet$splash_screen();
	}

	public void setSplash_screen(BelsatroSplashData splash_screen) {
		realmSet$splash_screen(splash_screen);
	}

	public BelsatroAppConfig getConfig() {
		return realmGet$config();
	}

	public void setConfig(BelsatroAppConfig config) {
		realmSet$config(config);
	}

	public TopicData getApp_wide_topic() {
		return realmGet$app_wide_topic();
	}

	public void setApp_wide_topic(TopicData app_wide_topic) {
		realmSet$app_wide_topic(app_wide_topic);
	}

	public BelsatroImageData getImage() {
		return realmGet$image();
	}

	public void setImage(BelsatroImageData image) {
		realmSet$image(image);
	}

	public RealmList<BelsatroScreenData> getApp_screens() {
		return realmGet$app_screens();
	}

	public void setApp_screens(RealmList<BelsatroScreenData> app_screens) {
		realmSet$app_screens(app_screens);
	}

	public ConsentSettingsData getConsent() {
		return realmGet$consent();
	}

	public void setConsent(ConsentSettingsData consent) {
		realmSet$consent(consent);
	}

	public BelsatroShareSettings getShare_settings() {
		return realmGet$share_settings();
	}

	public void setShare_settings(BelsatroShareSettings share_settings) {
		realmSet$share_settings(share_settings);
	}

	public BelsatroStyle getStyle() {
		return realmGet$style();
	}

	public void setStyle(BelsatroStyle style) {
		realmSet$style(style);
	}

	/**
	 * The realmGet$/realmSet$ methods only read and write the fields; the public accessors call
	 * them so that a proxy's overrides take effect.
	 */
	@Override
	public String realmGet$app_key() {
		return app_key;
	}

	@Override
	public void realmSet$app_key(final String app_key) {
		this.app_key = app_key;
	}

	@Override
	public Date realmGet$updated() {
		return updated;
	}

	@Override
	public void realmSet$updated(final Date updated) {
		this.updated = updated;
	}

	@Override
	public String realmGet$app_name() {
		return app_name;
	}

	@Override
	public void realmSet$app_name(final String app_name) {
		this.app_name = app_name;
	}

	@Override
	public String realmGet$navigation_fallback_screen_key() {
		return navigation_fallback_screen_key;
	}

	@Override
	public void realmSet$navigation_fallback_screen_key(final String navigation_fallback_screen_key) {
		this.navigation_fallback_screen_key = navigation_fallback_screen_key;
	}

	@Override
	public String realmGet$custom_data() {
		return custom_data;
	}

	@Override
	public void realmSet$custom_data(final String custom_data) {
		this.custom_data = custom_data;
	}

	@Override
	public StudioAppProfile realmGet$studio_app_profile() {
		return studio_app_profile;
	}

	@Override
	public void realmSet$studio_app_profile(final StudioAppProfile studio_app_profile) {
		this.studio_app_profile = studio_app_profile;
	}

	@Override
	public BelsatroUpdatePolicy realmGet$update_policy() {
		return update_policy;
	}

	@Override
	public void realmSet$update_policy(final BelsatroUpdatePolicy update_policy) {
		this.update_policy = update_policy;
	}

	@Override
	public BelsatroNavigationData realmGet$default_nav_item() {
		return default_nav_item;
	}

	@Override
	public void realmSet$default_nav_item(final BelsatroNavigationData default_nav_item) {
		this.default_nav_item = default_nav_item;
	}

	@Override
	public BelsatroToolbarData realmGet$toolbar() {
		return toolbar;
	}

	@Override
	public void realmSet$toolbar(final BelsatroToolbarData toolbar) {
		this.toolbar = toolbar;
	}

	@Override
	public BelsatroSplashData realmGet$splash_screen() {
		return splash_screen;
	}

	@Override
	public void realmSet$splash_screen(final BelsatroSplashData splash_screen) {
		this.splash_screen = splash_screen;
	}

	@Override
	public BelsatroAppConfig realmGet$config() {
		return config;
	}

	@Override
	public void realmSet$config(final BelsatroAppConfig config) {
		this.config = config;
	}

	@Override
	public TopicData realmGet$app_wide_topic() {
		return app_wide_topic;
	}

	@Override
	public void realmSet$app_wide_topic(final TopicData app_wide_topic) {
		this.app_wide_topic = app_wide_topic;
	}

	@Override
	public BelsatroImageData realmGet$image() {
		return image;
	}

	@Override
	public void realmSet$image(final BelsatroImageData image) {
		this.image = image;
	}

	@Override
	public RealmList<BelsatroScreenData> realmGet$app_screens() {
		return app_screens;
	}

	@Override
	public void realmSet$app_screens(final RealmList<BelsatroScreenData> app_screens) {
		this.app_screens = app_screens;
	}

	@Override
	public ConsentSettingsData realmGet$consent() {
		return consent;
	}

	@Override
	public void realmSet$consent(final ConsentSettingsData consent) {
		this.consent = consent;
	}

	@Override
	public BelsatroShareSettings realmGet$share_settings() {
		return share_settings;
	}

	@Override
	public void realmSet$share_settings(final BelsatroShareSettings share_settings) {
		this.share_settings = share_settings;
	}

	@Override
	public BelsatroStyle realmGet$style() {
		return style;
	}

	@Override
	public void realmSet$style(final BelsatroStyle style) {
		this.style = style;
	}

	@Override
	public Date realmGet$internalUpdateTime() {
		return internalUpdateTime;
	}

	@Override
	public void realmSet$internalUpdateTime(final Date internalUpdateTime) {
		this.internalUpdateTime = internalUpdateTime;
	}
}
