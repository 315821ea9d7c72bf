/*
 * Pairs a search term with an icon and exposes that icon through ImageIdentifierInterface. This
 * lets ImageChooserUtil build image requests for a search help the same way it does for venues and
 * time slots.
 */
package com.belsatro.sdk.db.realm.model.convention;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import app.media2.ImageSize;
import app.helper.ImageChooserUtil;
import com.belsatro.sdk.service.image.ImageRequest;

public class BelsatroSearchHelp extends RealmObject implements ImageIdentifierInterface {

    @Expose
    @SerializedName("term")
    private String term;

    @Expose
    @SerializedName("icon")
    private BelsatroImageData icon;

    public String getTerm() {
        return term;
    }

    public BelsatroImageData getIcon() {
        return icon;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public void setIcon(BelsatroImageData icon) {
        this.icon = icon;
    }

    /**
     * For the interface, the image is the "icon" field; the JSON has no separate "image" entry
     * here.
     */
    @Override
    public BelsatroImageData getImage() {return icon;}

    @Override
    public ImageRequest getImageChooser(ImageSize size) {return ImageChooserUtil.getImageChooserWithCallback(this, size);}

    @Override
    public ImageRequest getImageChooser() {return ImageChooserUtil.getImageChooser2(this);}

    @Override
    public String getImage_id() {
        // Returns null rather than throwing when no icon was sent.
        return icon != null ? icon.getImage_id() : null;
    }
}
