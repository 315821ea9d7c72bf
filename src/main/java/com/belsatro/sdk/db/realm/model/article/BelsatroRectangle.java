/*
 * Stores the four integer edges of a rectangle as a Realm object, and Gson can fill each edge from
 * its own name or one alternate corner name.
 */
package com.belsatro.sdk.db.realm.model.article;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class BelsatroRectangle extends RealmObject {

    /**
     * When both names appear in one JSON object, Gson keeps the value read last, so "bottom_left"
     * after "bottom" overrides it.
     */
    @SerializedName(value = "bottom", alternate = {"bottom_left"})
    private int bottom;

    @SerializedName(value = "left", alternate = {"top_left"})
    private int left;

    @SerializedName(value = "right", alternate = {"bottom_right"})
    private int right;

    @SerializedName(value = "top", alternate = {"top_right"})
    private int top;

    /**
     * Realm needs this public no-argument constructor; a missing key leaves the edge at 0.
     */
    public BelsatroRectangle() {
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }
}
