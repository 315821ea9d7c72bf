/*
 * Declares the Realm accessors for each field of an article field model object, with a realmGet$
 * getter and a realmSet$ setter per field. A type String sits beside many links to content
 * objects, such as web content, slides, image, video, ad, navigation, contest, participant and
 * follow data. A field can also hold subfields of its own type, so fields form a tree.
 */
package io.realm;


public interface com_belsatro_sdk_db_realm_model_article_ArticleFieldDataRealmProxyInterface {
    public String realmGet$type();
    public void realmSet$type(String value);
    public com.belsatro.sdk.db.realm.model.article.BelsatroWebContent realmGet$web_data();
    public void realmSet$web_data(com.belsatro.sdk.db.realm.model.article.BelsatroWebContent value);
    public com.belsatro.sdk.db.realm.model.article.SlidesData realmGet$slides_data();
    public void realmSet$slides_data(com.belsatro.sdk.db.realm.model.article.SlidesData value);
    public com.belsatro.sdk.db.realm.model.BelsatroImageData realmGet$image();
    public void realmSet$image(com.belsatro.sdk.db.realm.model.BelsatroImageData value);
    public String realmGet$field_id();
    public void realmSet$field_id(String value);
    /**
     * full_screen and scrollable are primitive booleans, so unlike the object links they have no
     * null state.
     */
    public boolean realmGet$full_screen();
    public void realmSet$full_screen(boolean value);
    public boolean realmGet$scrollable();
    public void realmSet$scrollable(boolean value);
    public String realmGet$text();
    public void realmSet$text(String value);
    /**
     * subfields is a RealmList of ArticleFieldData itself, so each field can nest further fields
     * as deep as the data goes.
     */
    public RealmList<com.belsatro.sdk.db.realm.model.article.ArticleFieldData> realmGet$subfields();
    public void realmSet$subfields(RealmList<com.belsatro.sdk.db.realm.model.article.ArticleFieldData> value);
    public com.belsatro.sdk.db.realm.model.BelsatroVideoData realmGet$video();
    public void realmSet$video(com.belsatro.sdk.db.realm.model.BelsatroVideoData value);
    public String realmGet$custom_data();
    public void realmSet$custom_data(String value);
    public com.belsatro.sdk.db.realm.model.article.BelsatroAdData realmGet$ad();
    public void realmSet$ad(com.belsatro.sdk.db.realm.model.article.BelsatroAdData value);
    public com.belsatro.sdk.db.realm.model.article.BelsatroStyle realmGet$style();
    public void realmSet$style(com.belsatro.sdk.db.realm.model.article.BelsatroStyle value);
    public com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData realmGet$navigation();
    public void realmSet$navigation(com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData value);
    public com.belsatro.sdk.db.realm.model.contest.BelsatroContestData realmGet$contest();
    public void realmSet$contest(com.belsatro.sdk.db.realm.model.contest.BelsatroContestData value);
    /**
     * There is both a single participant link and a participants list, so one field can refer to
     * one contest participant or to several.
     */
    public com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant realmGet$participant();
    public void realmSet$participant(com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant value);
    public RealmList<com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant> realmGet$participants();
    public void realmSet$participants(RealmList<com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant> value);
    public com.belsatro.sdk.db.realm.model.app.BelsatroFollowData realmGet$follow();
    public void realmSet$follow(com.belsatro.sdk.db.realm.model.app.BelsatroFollowData value);
    /**
     * internalUpdateTime is a Date field kept apart from the content links, with its own setter.
     */
    public java.util.Date realmGet$internalUpdateTime();
    public void realmSet$internalUpdateTime(java.util.Date value);
}
