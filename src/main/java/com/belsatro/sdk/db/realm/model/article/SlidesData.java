package com.belsatro.sdk.db.realm.model.article;

import com.google.gson.annotations.Expose;

import io.realm.RealmObject;

/**
 * Settings of a slides field: whether the page balls show and how long each slide stays, in
 * milliseconds (0 means the viewer's default). Mapped by the expose parser in ArticleFieldData.
 */
public class SlidesData extends RealmObject {

    @Expose
    private boolean is_show_balls;
    @Expose
    private int duration;

    public boolean isIs_show_balls() {
        return is_show_balls;
    }

    public int getDuration() {
        return duration;
    }
}
