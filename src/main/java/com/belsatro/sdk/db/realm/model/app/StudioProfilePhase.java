/*
 * Holds the display data of one profile phase (title, description, bottom text, a flag with a
 * link, an article and a style) as a Realm object, and builds it from JSON. readProfilePhase lets
 * a Gson parser fill the plain fields, then replaces article and style with objects read by their
 * own classes and stored in the given Realm. The public getters and setters go through the
 * realmGet$/realmSet$ accessors, so a managed Realm proxy can override those accessors to read and
 * write the database instead of the Java fields.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.com_belsatro_sdk_db_realm_model_app_StudioProfilePhaseRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;

/**
 * Class for holding information about a profile.
 */
public class StudioProfilePhase extends RealmObject implements com_belsatro_sdk_db_realm_model_app_StudioProfilePhaseRealmProxyInterface {
    //public constructor for realm
    public StudioProfilePhase()
    {
        // Realm builds managed instances as RealmObjectProxy subclasses, and those must be bound
        // to their object context before use. A plain new StudioProfilePhase is not a proxy and
        // skips this step.
        if(this instanceof RealmObjectProxy)
        {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    private String description;
    private String title;

    private BelsatroArticleData article;

    private BelsatroStyle style;

    private boolean is_powered_by_belsatro;

    private String powered_by_belsatro_link;

    private String bottom_text;

    /**
     * Returns null for a null object. Otherwise the returned phase itself is not copied into
     * Realm, so the caller must copy it if it should be stored. The nested article and style are
     * copied in here, which, like any Realm copy, needs an open write transaction on realm. A key
     * missing from json leaves whatever value the Gson pass set.
     */
    public static StudioProfilePhase readProfilePhase(Realm realm, JsonObject json)
    {
        if(json==null)
        {
            return null;
        }

        Gson parser=BelsatroRealm.getRealmSkippingGsonParser();
        StudioProfilePhase data= parser.fromJson(json, StudioProfilePhase.class);

        // Walks every key but acts only on article and style, since Gson has already handled the
        // other keys. A value that is not a JSON object, including JSON null, makes
        // getAsJsonObject throw IllegalStateException.
        for(Map.Entry<String ,JsonElement> entry: json.entrySet())
        {
            switch (entry.getKey())
            {
                case "article":
                    BelsatroArticleData article=BelsatroArticleData.readSingleArticle(realm,entry.getValue().getAsJsonObject());
                    if(article!=null)
                    {
                        // copyToRealmOrUpdate matches by primary key, so parsing the same article
                        // twice updates its row instead of adding a second one.
                        article=realm.copyToRealmOrUpdate(article);
                    }
                    data.setArticle(article);
                    break;

                case "style":
                    BelsatroStyle style=BelsatroStyle.readStyle(realm,entry.getValue().getAsJsonObject());
                    if(style!=null)
                    {
                        // Plain copyToRealm inserts, so each parse stores a new style row even
                        // when the JSON is identical.
                        style=realm.copyToRealm(style);
                    }
                    data.setStyle(style);
            }
        }

        return  data;

    }


    public BelsatroArticleData getArticle() {
        return realmGet$article();
    }

    public String getBottom_text() {
        return realmGet$bottom_text();
    }

    public String getDescription() {
        return realmGet$description();
    }

    public boolean getIs_powered_by_belsatro() {
        return realmGet$is_powered_by_belsatro();
    }

    public String getPowered_by_belsatro_link() {
        return realmGet$powered_by_belsatro_link();
    }

    public BelsatroStyle getStyle() {
        return realmGet$style();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setArticle(BelsatroArticleData article) {
        realmSet$article(article);
    }

    public void setBottom_text(String bottom_text) {
        realmSet$bottom_text(bottom_text);
    }

    public void setDescription(String description) {
        realmSet$description(description);
    }

    public void setIs_powered_by_belsatro(boolean is_powered_by_belsatro) {
        realmSet$is_powered_by_belsatro(is_powered_by_belsatro);
    }

    public void setPowered_by_belsatro_link(String powered_by_belsatro_link) {
        realmSet$powered_by_belsatro_link(powered_by_belsatro_link);
    }

    public void setStyle(BelsatroStyle style) {
        realmSet$style(style);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    /**
     * Backing accessors required by the proxy interface. They touch only the Java fields, which
     * hold the data only while the object is unmanaged.
     */
    @Override
    public BelsatroArticleData realmGet$article() {
        return article;
    }

    @Override
    public String realmGet$bottom_text() {
        return bottom_text;
    }

    @Override
    public String realmGet$description() {
        return description;
    }

    @Override
    public boolean realmGet$is_powered_by_belsatro() {
        return is_powered_by_belsatro;
    }

    @Override
    public String realmGet$powered_by_belsatro_link() {
        return powered_by_belsatro_link;
    }

    @Override
    public BelsatroStyle realmGet$style() {
        return style;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$article(BelsatroArticleData article) {
        this.article = article;
    }

    @Override
    public void realmSet$bottom_text(String bottom_text) {
        this.bottom_text = bottom_text;
    }

    @Override
    public void realmSet$description(String description) {
        this.description = description;
    }

    @Override
    public void realmSet$is_powered_by_belsatro(boolean is_powered_by_belsatro) {
        this.is_powered_by_belsatro = is_powered_by_belsatro;
    }

    @Override
    public void realmSet$powered_by_belsatro_link(String powered_by_belsatro_link) {
        this.powered_by_belsatro_link = powered_by_belsatro_link;
    }

    @Override
    public void realmSet$style(BelsatroStyle style) {
        this.style = style;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }
}
