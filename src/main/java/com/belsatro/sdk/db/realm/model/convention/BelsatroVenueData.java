/*
 * Describes one venue of a convention as Gson reads it from JSON and Realm stores it in the venues
 * list of BelsatroConventionData. A venue has a title, description, image, style, navigation and
 * an article key. Like BelsatroTimeSlotData, it implements ImageIdentifierInterface by passing
 * itself to ImageChooserUtil to build image requests.
 */
package com.belsatro.sdk.db.realm.model.convention;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import app.media2.ImageSize;
import app.helper.ImageChooserUtil;
import com.belsatro.sdk.service.image.ImageRequest;

/**
 * There is no primary key, so two venues with the same id become separate Realm rows rather than
 * one updated row.
 */
public class BelsatroVenueData extends RealmObject implements ImageIdentifierInterface {
    /**
     * Gson reads the id from either "id" or "venue_id" and writes it back as "id".
     */
    @Expose
    @SerializedName(alternate = "venue_id", value = "id")
    private String id;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("navigation")
    private BelsatroNavigationData navigation;

    /**
     * Stored as a plain string; this class does not resolve it to an article.
     */
    @Expose
    @SerializedName("article_key")
    private String articleKey;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public BelsatroNavigationData getNavigation() {
        return navigation;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImage(BelsatroImageData image) {
        this.image = image;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    public void setNavigation(BelsatroNavigationData navigation) {
        this.navigation = navigation;
    }

    public String getArticleKey() {
        return articleKey;
    }

    public void setArticleKey(String articleKey) {this.articleKey = articleKey;}

    /**
     * Returns null instead of throwing when no image was sent.
     */
    @Override
    public String getImage_id() { return image != null ? image.getImage_id() : null; }

    /**
     * Both overloads hand this object to ImageChooserUtil; this one adds the requested size and
     * uses the callback variant.
     */
    @Override
    public ImageRequest getImageChooser(ImageSize size) {return ImageChooserUtil.getImageChooserWithCallback(this, size);}

    @Override
    public ImageRequest getImageChooser() {return ImageChooserUtil.getImageChooser2(this);}
}
