/*
 * Declares the Realm getter and setter pair for each field of a web content model object: a key,
 * url, embed text and custom data as Strings, a boolean for is_open_in_browser, linked style and
 * controls objects, and a Date for internalUpdateTime.
 */
package io.realm;


public interface com_belsatro_sdk_db_realm_model_article_BelsatroWebContentRealmProxyInterface {
    public String realmGet$web_data_key();
    public void realmSet$web_data_key(String value);
    public String realmGet$url();
    public void realmSet$url(String value);
    public String realmGet$custom_data();
    public void realmSet$custom_data(String value);
    public com.belsatro.sdk.db.realm.model.article.BelsatroStyle realmGet$style();
    public void realmSet$style(com.belsatro.sdk.db.realm.model.article.BelsatroStyle value);
    public boolean realmGet$is_open_in_browser();
    public void realmSet$is_open_in_browser(boolean value);
    public String realmGet$embed();
    public void realmSet$embed(String value);
    public com.belsatro.sdk.db.realm.model.article.BelsatroWebControls realmGet$controls();
    public void realmSet$controls(com.belsatro.sdk.db.realm.model.article.BelsatroWebControls value);
    public java.util.Date realmGet$internalUpdateTime();
    public void realmSet$internalUpdateTime(java.util.Date value);
}
