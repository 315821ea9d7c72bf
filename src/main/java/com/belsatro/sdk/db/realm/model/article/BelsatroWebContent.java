/*
 * Stores one web content block keyed by web_data_key and builds it from JSON. The block holds a
 * URL or embed string, custom JSON text, a BelsatroStyle, web controls and an open-in-browser
 * flag. readData creates a fresh unmanaged object on each call. readWebContent looks up the stored
 * object with the same key and returns it untouched when RealmModelHelper.isOutdated reports it
 * so; otherwise it overwrites only the fields present in the JSON. Both readers stamp
 * internalUpdateTime with the current time, and the DataUpdateInterface methods pass the object to
 * DataUpdateUtil.
 */
package com.belsatro.sdk.db.realm.model.article;

import android.text.TextUtils;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;

import app.helper.DataUpdateUtil;
import app.log.Logger2;
import app.resources2.RealmModelHelper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_belsatro_sdk_db_realm_model_article_BelsatroWebContentRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BelsatroWebContent extends RealmObject implements DataUpdateInterface,
		com_belsatro_sdk_db_realm_model_article_BelsatroWebContentRealmProxyInterface {

	/**
	 * Log tag used when getCustom_data cannot parse the stored text.
	 */
	public static final String TAG = "BelsatroWebContent";

	/**
	 * Primary key that readWebContent uses to find the stored row; a missing or empty key in the
	 * JSON is replaced by a random UUID.
	 */
	@PrimaryKey private String web_data_key;
	private String url;
	/**
	 * Kept as raw JSON text; getCustom_data parses it again on every call.
	 */
	private String custom_data;
	private BelsatroStyle style;
	private boolean is_open_in_browser;
	private String embed;
	private BelsatroWebControls controls;
	/**
	 * Set to the current time by both readers on each read that is not returned early.
	 */
	private Date internalUpdateTime;

	public BelsatroWebContent() {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	/**
	 * Reads a new instance of BelsatroWebContent for out of realm use.
	 * For realm usage, use {@link #readWebContent(Realm, JsonObject)}
	 */
	public static BelsatroWebContent readData(JsonObject web_content) {
		if (web_content == null) {
			return null;
		}
		Gson gsonParser = BelsatroRealm.getGsonParser();

		JsonElement dataKeyElement = web_content.get("web_data_key");
		// A JSON null counts as an absent key, so both cases end in a random UUID; a primitive
		// value becomes its text form.
		String datakey = dataKeyElement == null || dataKeyElement.isJsonNull() ? null : dataKeyElement.getAsString();
		if (TextUtils.isEmpty(datakey)) {
			// A random key is unique to this read, so such input never matches an existing object.
			datakey = UUID.randomUUID().toString();
		}

		BelsatroWebContent web_content_model = new BelsatroWebContent();
		web_content_model.setWeb_data_key(datakey);
		web_content_model.setInternalUpdateTime(new Date());

		// Unknown keys are skipped; style goes through BelsatroStyle.readData, so no Realm call
		// happens anywhere in this method.
		for (Map.Entry<String, JsonElement> entry : web_content.entrySet()) {
			switch (entry.getKey()) {
				case "embed":
					web_content_model.setEmbed(entry.getValue().getAsString());
					break;
				case "style":
					BelsatroStyle style = BelsatroStyle.readData(entry.getValue().getAsJsonObject());
					if (style != null) {
						web_content_model.setStyle(style);
					}
					break;
				case "url":
					web_content_model.setUrl(entry.getValue().getAsString());
					break;
				case "custom_data":
					web_content_model.setCustom_data(entry.getValue().getAsString());
					break;
				case "is_open_in_browser":
					web_content_model.setIs_open_in_browser(entry.getValue().getAsBoolean());
					break;
				case "controls":
					BelsatroWebControls webControls = gsonParser.fromJson(entry.getValue().getAsJsonObject(), BelsatroWebControls.class);
					// Set even when null, unlike readWebContent, which keeps the previous controls
					// in that case.
					web_content_model.setControls(webControls);
					break;
			}
		}
		return web_content_model;
	}

	/**
	 * Must run inside a write transaction, since it may write to a managed object through its
	 * setters and it calls copyToRealm. A newly built object is returned unmanaged and the caller
	 * must copy it into Realm; an existing one comes back managed.
	 */
	public static BelsatroWebContent readWebContent(Realm realm, JsonObject web_content) {
		if (web_content == null) {
			return null;
		}
		Gson gsonParser = BelsatroRealm.getGsonParser();

		JsonElement dataKeyElement = web_content.get("web_data_key");
		String datakey = dataKeyElement == null || dataKeyElement.isJsonNull() ? null : dataKeyElement.getAsString();
		if (TextUtils.isEmpty(datakey)) {
			datakey = UUID.randomUUID().toString();
		}

		// When the key was just generated, this lookup finds nothing and a new object is built
		// below.
		BelsatroWebContent previousWebContent = realm.where(BelsatroWebContent.class)
				.equalTo("web_data_key", datakey)
				.findFirst();

		//Compare update times to avoid rewriting the same data.
		if (previousWebContent != null && RealmModelHelper.isOutdated(previousWebContent, "updated", web_content)) {
			return previousWebContent;
		}
		if (previousWebContent == null) {
			previousWebContent = new BelsatroWebContent();
			previousWebContent.setWeb_data_key(datakey);
		}

		previousWebContent.setInternalUpdateTime(new Date());

		// Only keys present in the JSON are written, so fields missing from this update keep their
		// stored values.
		for (Map.Entry<String, JsonElement> entry : web_content.entrySet()) {
			switch (entry.getKey()) {
				case "embed":
					previousWebContent.setEmbed(entry.getValue().getAsString());
					break;
				case "style":
					BelsatroStyle style = BelsatroStyle.readStyle(realm, entry.getValue().getAsJsonObject());
					if (style != null) {
						// readStyle returns an unmanaged style with managed children; copyToRealm
						// stores the style itself and links it to those existing children.
						previousWebContent.setStyle(realm.copyToRealm(style));
					}
					break;
				case "url":
					previousWebContent.setUrl(entry.getValue().getAsString());
					break;
				case "custom_data":
					previousWebContent.setCustom_data(entry.getValue().getAsString());
					break;
				case "is_open_in_browser":
					previousWebContent.setIs_open_in_browser(entry.getValue().getAsBoolean());
					break;
				case "controls":
					BelsatroWebControls webControls = gsonParser.fromJson(entry.getValue().getAsJsonObject(), BelsatroWebControls.class);
					if (webControls != null) {
						previousWebContent.setControls(realm.copyToRealm(webControls));
					}
					break;
			}
		}
		return previousWebContent;
	}

	public String getWeb_data_key() { return realmGet$web_data_key(); }

	public void setWeb_data_key(String web_data_key) { realmSet$web_data_key(web_data_key); }

	public String getUrl() { return realmGet$url(); }

	public void setUrl(String url) { realmSet$url(url); }

	/**
	 * Parses the stored text on each call into a new JSONObject. Null text returns null; text that
	 * is not a JSON object, such as "[1]", makes the constructor throw, so it is logged and null
	 * is returned.
	 */
	public JSONObject getCustom_data() {
		try {
			if (realmGet$custom_data() == null) {
				return null;
			}
			return new JSONObject(realmGet$custom_data());
		} catch (JSONException e) {
			Logger2.logInfo(TAG, "Unable to make custom data JSON");
			return null;
		}
	}

	public void setCustom_data(String custom_data) { realmSet$custom_data(custom_data); }

	public BelsatroStyle getStyle() { return realmGet$style(); }

	public void setStyle(BelsatroStyle style) { realmSet$style(style); }

	public boolean isIs_open_in_browser() { return realmGet$is_open_in_browser(); }

	public void setIs_open_in_browser(boolean is_open_in_browser) { realmSet$is_open_in_browser(is_open_in_browser); }

	public String getEmbed() { return realmGet$embed(); }

	public void setEmbed(String embed) { realmSet$embed(embed); }

	public BelsatroWebControls getControls() { return realmGet$controls(); }

	public void setControls(BelsatroWebControls controls) { realmSet$controls(controls); }

	/**
	 * Both DataUpdateInterface checks hand this object to DataUpdateUtil rather than reading
	 * internalUpdateTime here.
	 */
	@Override
	public boolean hasActiveData() {
		return DataUpdateUtil.isDataUpdated(this);
	}

	@Override
	public Date getInternalActiveUpdateTime() {
		return DataUpdateUtil.getUpdateDate(this);
	}

	@Override
	public Date getInternalUpdateTime() {
		return realmGet$internalUpdateTime();
	}

	@Override
	public void setInternalUpdateTime(Date internalUpdateTime) {
		realmSet$internalUpdateTime(internalUpdateTime);
	}

	/**
	 * Plain field access for unmanaged instances; Realm's proxy overrides these pairs for managed
	 * ones.
	 */
	@Override
	public String realmGet$web_data_key() { return this.web_data_key; }

	@Override
	public void realmSet$web_data_key(String web_data_key) { this.web_data_key = web_data_key; }

	@Override
	public String realmGet$url() { return this.url; }

	@Override
	public void realmSet$url(String url) { this.url = url; }

	@Override
	public String realmGet$custom_data() { return this.custom_data; }

	@Override
	public void realmSet$custom_data(String custom_data) { this.custom_data = custom_data; }

	@Override
	public BelsatroStyle realmGet$style() { return this.style; }

	@Override
	public void realmSet$style(BelsatroStyle style) { this.style = style; }

	@Override
	public boolean realmGet$is_open_in_browser() { return this.is_open_in_browser; }

	@Override
	public void realmSet$is_open_in_browser(boolean is_open_in_browser) { this.is_open_in_browser = is_open_in_browser; }

	@Override
	public String realmGet$embed() { return this.embed; }

	@Override
	public void realmSet$embed(String embed) { this.embed = embed; }

	@Override
	public BelsatroWebControls realmGet$controls() { return this.controls; }

	@Override
	public void realmSet$controls(BelsatroWebControls controls) { this.controls = controls; }

	@Override
	public Date realmGet$internalUpdateTime() { return this.internalUpdateTime; }

	@Override
	public void realmSet$internalUpdateTime(Date internalUpdateTime) { this.internalUpdateTime = internalUpdateTime; }
}
