/*
 * Builds share navigation data for contests, articles and participants. Each public getShare
 * passes type, key, title, description and image from its model to internalGetShare, which loads
 * the current app data, checks it and its share settings, and assembles a dynamic link on the
 * configured or default host. The link wraps a web url tagged with ctype and ckey, and the result
 * reaches the callback as a BelsatroNavigationData whose internal url uses the belsatro share
 * scheme.
 */
package com.belsatro.sdk.util.engine;

import com.belsatro.sdk.R;
import android.text.TextUtils;

import app.core.BelsatroSettings;
import app.resources2.CacheHelpers;
import app.resources2.StringRes;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.app.BelsatroShareSettings;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import events.WorkService;
import util.ResultCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShareUtilEngine {

    /**
     * Key in the app's custom data whose value replaces the default title postfix.
     */
    private static final String BELSATRO_SHARE_TITLE_POSTFIX = "share_title_postfix";

    /**
     * All work happens inside the data listener, which runs once refresh is called on the loader.
     * Each failed check posts null to the callback through WorkService.runOnMain, while the
     * successful result calls the callback directly without it.
     */
    private void internalGetShare(final String type, final String key, final String title, final String description, final String image, final ResultCallback callback) {
        CacheHelpers.currentAppLoader()
                .setDataListener(appData -> {
                    BelsatroAppData app_data = (BelsatroAppData) appData;
                    if(app_data == null) {
                        WorkService.runOnMain(()-> callback.onResult(null));
                        return;
                    }

                    if(TextUtils.isEmpty(type)) {
                        WorkService.runOnMain(()-> callback.onResult(null));
                        return;
                    }

                    if(TextUtils.isEmpty(key)) {
                        WorkService.runOnMain(()-> callback.onResult(null));
                        return;
                    }

                    BelsatroShareSettings share_settings = app_data.getShare_settings();
                    if(share_settings == null) {
                        WorkService.runOnMain(()-> callback.onResult(null));
                        return;
                    }

                    String url = share_settings.getWeb_url();
                    if(TextUtils.isEmpty(url)) {
                        WorkService.runOnMain(()-> callback.onResult(null));
                        return;
                    }

                    String postfix = BelsatroSettings.getResourceString(R.string.DEFAULT_SHARE_TITLE_POSTFIX);
                    JSONObject custom_data = app_data.getCustom_data();
                    // A present key wins even when its value is empty, and an empty postfix is
                    // then left off the title.
                    if(custom_data != null && custom_data.has(BELSATRO_SHARE_TITLE_POSTFIX)) {
                        postfix = custom_data.optString(BELSATRO_SHARE_TITLE_POSTFIX);
                    }

                    BelsatroNavigationData data = new BelsatroNavigationData();
                    data.setTitle(share_settings.getShare_button_text());
                    data.setIcon(share_settings.getIcon());

                    // Params for share url
                    String shareImage = image;
                    // The item's own image wins; the share settings image is used only when the
                    // item gave none.
                    if(TextUtils.isEmpty(image) && share_settings.getImage() != null) {
                        shareImage = share_settings.getImage().getImageChooser().url;
                    }

                    Map<String, String> url_params = new HashMap<>();
                    url_params.put("ctype", type);
                    url_params.put("ckey", key);
                    // The web url gets ctype and ckey, for example "...?ctype=article&ckey=abc",
                    // which is the form LinkEngine parses from non-belsatro urls.
                    url = BelsatroUtil.api().addUrlParams(url, url_params);

                    // Params for deeplink url
                    String shareTitle = title;
                    if(TextUtils.isEmpty(title)) {
                        shareTitle = share_settings.getTitle();
                    }
                    if(!TextUtils.isEmpty(postfix)) {
                        // Example: title Quiz with postfix X gives Quiz X.
                        shareTitle = String.format("%s %s", shareTitle, postfix);
                    }
                    String shareDescription = description;
                    if(TextUtils.isEmpty(description)) {
                        shareDescription = share_settings.getDescription();
                    }
                    String android_app_id = share_settings.getAndroid_app_id();
                    String ios_app_id = share_settings.getIos_app_id();
                    String ios_store_id = share_settings.getIos_store_id();
                    String analytics_source = share_settings.getAnalytics_source();
                    String analytics_medium = share_settings.getAnalytics_medium();
                    String analytics_campaign = share_settings.getAnalytics_campaign();

                    String dynamic_link_host = share_settings.getDynamic_link_host();
                    // An empty configured host falls back to the default resource.
                    if(TextUtils.isEmpty(dynamic_link_host)) {
                        dynamic_link_host = BelsatroSettings.getResourceString(R.string.DEFAULT_DYNAMIC_LINK_HOST);
                    }

                    // Empty values are left out rather than sent as empty parameters; since the
                    // map is a HashMap, parameter order in the link is not fixed.
                    Map<String, String> params = new HashMap<>();

                    if(!TextUtils.isEmpty(url)) {
                        params.put("link", url); // url
                    }
                    if(!TextUtils.isEmpty(shareImage)) {
                        params.put("si", shareImage); // og:image
                    }
                    if(!TextUtils.isEmpty(shareTitle)) {
                        params.put("st", shareTitle); // og:title
                    }
                    if(!TextUtils.isEmpty(shareDescription)) {
                        params.put("sd", shareDescription); // og:description
                    }
                    if(!TextUtils.isEmpty(android_app_id)) {
                        params.put("apn", android_app_id); // Android target
                    }
                    if(!TextUtils.isEmpty(ios_store_id)) {
                        params.put("isi", ios_store_id); // iOS store id
                    }
                    if(!TextUtils.isEmpty(ios_app_id)) {
                        params.put("ibi", ios_app_id); // iOS target
                    }
                    if(!TextUtils.isEmpty(analytics_source)) {
                        params.put("utm_source", analytics_source);
                    }
                    if(!TextUtils.isEmpty(analytics_medium)) {
                        params.put("utm_medium", analytics_medium);
                    }
                    if(!TextUtils.isEmpty(analytics_campaign)) {
                        params.put("utm_campaign", analytics_campaign);
                    }
                    // Builds an https url on the dynamic link host with an empty path and the
                    // parameters above.
                    String dynamicLink = BelsatroUtil.api().makeUrl("https", dynamic_link_host, "", params);
                    String internal_url = String.format("belsatro://share/?url=%s", BelsatroUtil.text().urlEncode(dynamicLink));
                    data.setInternal_url(internal_url);

                    callback.onResult(data);
                })
                .refresh();
    }

    /**
     * The contest and its image chooser are dereferenced here, so neither may be null.
     */
    public void getShare(BelsatroContestData contest, ResultCallback callback) {
        internalGetShare("contest", contest.getContest_key(), contest.getTitle(), contest.getText(), contest.getImageChooser().url, callback);
    }

    /**
     * The article and its image chooser are dereferenced here, so neither may be null.
     */
    public void getShare(BelsatroArticleData article, ResultCallback callback) {
        internalGetShare("article", article.getArticle_key(), article.getTitle(), article.getDescription(), article.getImageChooser().url, callback);
    }

    /**
     * Participants pass no description, so the share settings description is always used for them.
     */
    public void getShare(BelsatroContestParticipant participant, ResultCallback callback) {
        internalGetShare("participant", participant.getParticipant_key(), participant.getTitle(), null, participant.getImageChooser().url, callback);
    }
}
