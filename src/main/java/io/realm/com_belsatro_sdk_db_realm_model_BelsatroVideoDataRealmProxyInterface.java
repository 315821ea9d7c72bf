/*
 * Declares the accessors through which Realm reads and writes each field of a video model object.
 * Every field has a realmGet$ getter and a realmSet$ setter of one type, each named after its
 * field, so renaming or retyping a field means changing both methods of its pair together.
 */
package io.realm;


public interface com_belsatro_sdk_db_realm_model_BelsatroVideoDataRealmProxyInterface {
    public String realmGet$video_id();
    public void realmSet$video_id(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$external_link();
    public void realmSet$external_link(String value);
    public String realmGet$embedded();
    public void realmSet$embedded(String value);
    /**
     * Duration, width and height are primitives, so unlike the String, Date and object fields they
     * can never hold null.
     */
    public long realmGet$duration();
    public void realmSet$duration(long value);
    /**
     * The image is a to-one link to a BelsatroImageData object.
     */
    public com.belsatro.sdk.db.realm.model.BelsatroImageData realmGet$image();
    public void realmSet$image(com.belsatro.sdk.db.realm.model.BelsatroImageData value);
    /**
     * Four links, hls, large, medium and small, all point at the same stream type, so one video
     * can carry a separate stream object for each of them.
     */
    public com.belsatro.sdk.db.realm.model.BelsatroVideoStream realmGet$hls();
    public void realmSet$hls(com.belsatro.sdk.db.realm.model.BelsatroVideoStream value);
    public com.belsatro.sdk.db.realm.model.BelsatroVideoStream realmGet$large();
    public void realmSet$large(com.belsatro.sdk.db.realm.model.BelsatroVideoStream value);
    public com.belsatro.sdk.db.realm.model.BelsatroVideoStream realmGet$medium();
    public void realmSet$medium(com.belsatro.sdk.db.realm.model.BelsatroVideoStream value);
    public com.belsatro.sdk.db.realm.model.BelsatroVideoStream realmGet$small();
    public void realmSet$small(com.belsatro.sdk.db.realm.model.BelsatroVideoStream value);
    public int realmGet$width();
    public void realmSet$width(int value);
    public int realmGet$height();
    public void realmSet$height(int value);
    public String realmGet$file_extension();
    public void realmSet$file_extension(String value);
    public java.util.Date realmGet$created();
    public void realmSet$created(java.util.Date value);
    public String realmGet$source();
    public void realmSet$source(String value);
    public String realmGet$custom_data();
    public void realmSet$custom_data(String value);
    /**
     * Four ad links, preroll, midroll, postroll and pause, share the BelsatroAdData type from the
     * article model package.
     */
    public com.belsatro.sdk.db.realm.model.article.BelsatroAdData realmGet$ad_preroll();
    public void realmSet$ad_preroll(com.belsatro.sdk.db.realm.model.article.BelsatroAdData value);
    public com.belsatro.sdk.db.realm.model.article.BelsatroAdData realmGet$ad_midroll();
    public void realmSet$ad_midroll(com.belsatro.sdk.db.realm.model.article.BelsatroAdData value);
    public com.belsatro.sdk.db.realm.model.article.BelsatroAdData realmGet$ad_postroll();
    public void realmSet$ad_postroll(com.belsatro.sdk.db.realm.model.article.BelsatroAdData value);
    public com.belsatro.sdk.db.realm.model.article.BelsatroAdData realmGet$ad_pause();
    public void realmSet$ad_pause(com.belsatro.sdk.db.realm.model.article.BelsatroAdData value);
}
