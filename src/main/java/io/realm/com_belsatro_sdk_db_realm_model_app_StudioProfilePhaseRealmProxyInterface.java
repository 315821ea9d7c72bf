/*
 * Declares the Realm getter and setter pair for each field of a studio profile phase model object:
 * the title, description and bottom text, a boolean flag with its link String, and links to one
 * article and one style object.
 */
package io.realm;


public interface com_belsatro_sdk_db_realm_model_app_StudioProfilePhaseRealmProxyInterface {
    public String realmGet$description();
    public void realmSet$description(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public com.belsatro.sdk.db.realm.model.article.BelsatroArticleData realmGet$article();
    public void realmSet$article(com.belsatro.sdk.db.realm.model.article.BelsatroArticleData value);
    public com.belsatro.sdk.db.realm.model.article.BelsatroStyle realmGet$style();
    public void realmSet$style(com.belsatro.sdk.db.realm.model.article.BelsatroStyle value);
    public boolean realmGet$is_powered_by_belsatro();
    public void realmSet$is_powered_by_belsatro(boolean value);
    public String realmGet$powered_by_belsatro_link();
    public void realmSet$powered_by_belsatro_link(String value);
    public String realmGet$bottom_text();
    public void realmSet$bottom_text(String value);
}
