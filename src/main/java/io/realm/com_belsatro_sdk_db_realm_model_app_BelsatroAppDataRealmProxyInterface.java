/*
 * Declares the Realm accessors for each field of the app model object, with one realmGet$ getter
 * and one realmSet$ setter of matching type per field. Besides its plain String and Date fields,
 * the app object links to many other model objects, such as its profile, update policy, toolbar,
 * splash, config, topic, image, style, consent and share settings, and it holds a list of screens.
 */
package io.realm;


public interface com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface {
    public String realmGet$app_key();
    public void realmSet$app_key(String value);
    /**
     * updated and internalUpdateTime are two separate Date fields, each with its own setter.
     */
    public java.util.Date realmGet$updated();
    public void realmSet$updated(java.util.Date value);
    public String realmGet$app_name();
    public void realmSet$app_name(String value);
    public String realmGet$navigation_fallback_screen_key();
    public void realmSet$navigation_fallback_screen_key(String value);
    public String realmGet$custom_data();
    public void realmSet$custom_data(String value);
    public com.belsatro.sdk.db.realm.model.app.StudioAppProfile realmGet$studio_app_profile();
    public void realmSet$studio_app_profile(com.belsatro.sdk.db.realm.model.app.StudioAppProfile value);
    public com.belsatro.sdk.db.realm.model.app.BelsatroUpdatePolicy realmGet$update_policy();
    public void realmSet$update_policy(com.belsatro.sdk.db.realm.model.app.BelsatroUpdatePolicy value);
    /**
     * default_nav_item is a single BelsatroNavigationData link, while
     * navigation_fallback_screen_key holds only a String.
     */
    public com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData realmGet$default_nav_item();
    public void realmSet$default_nav_item(com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData value);
    public com.belsatro.sdk.db.realm.model.app.BelsatroToolbarData realmGet$toolbar();
    public void realmSet$toolbar(com.belsatro.sdk.db.realm.model.app.BelsatroToolbarData value);
    public com.belsatro.sdk.db.realm.model.app.BelsatroSplashData realmGet$splash_screen();
    public void realmSet$splash_screen(com.belsatro.sdk.db.realm.model.app.BelsatroSplashData value);
    public com.belsatro.sdk.db.realm.model.app.BelsatroAppConfig realmGet$config();
    public void realmSet$config(com.belsatro.sdk.db.realm.model.app.BelsatroAppConfig value);
    /**
     * The app-wide topic uses TopicData from the feed model package.
     */
    public com.belsatro.sdk.db.realm.model.feed.TopicData realmGet$app_wide_topic();
    public void realmSet$app_wide_topic(com.belsatro.sdk.db.realm.model.feed.TopicData value);
    public com.belsatro.sdk.db.realm.model.BelsatroImageData realmGet$image();
    public void realmSet$image(com.belsatro.sdk.db.realm.model.BelsatroImageData value);
    public com.belsatro.sdk.db.realm.model.article.BelsatroStyle realmGet$style();
    public void realmSet$style(com.belsatro.sdk.db.realm.model.article.BelsatroStyle value);
    /**
     * app_screens is the only to-many field here: a RealmList of BelsatroScreenData that this pair
     * reads and sets as a whole list.
     */
    public RealmList<com.belsatro.sdk.db.realm.model.app.BelsatroScreenData> realmGet$app_screens();
    public void realmSet$app_screens(RealmList<com.belsatro.sdk.db.realm.model.app.BelsatroScreenData> value);
    /**
     * The consent settings type comes from the consent model package, unlike the app-package types
     * around it.
     */
    public com.belsatro.sdk.db.realm.model.consent.ConsentSettingsData realmGet$consent();
    public void realmSet$consent(com.belsatro.sdk.db.realm.model.consent.ConsentSettingsData value);
    public com.belsatro.sdk.db.realm.model.app.BelsatroShareSettings realmGet$share_settings();
    public void realmSet$share_settings(com.belsatro.sdk.db.realm.model.app.BelsatroShareSettings value);
    public java.util.Date realmGet$internalUpdateTime();
    public void realmSet$internalUpdateTime(java.util.Date value);
}
