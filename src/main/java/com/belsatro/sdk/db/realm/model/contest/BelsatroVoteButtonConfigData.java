package com.belsatro.sdk.db.realm.model.contest;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmObject;

/**
 * Look of a contest's vote button: its icon before and after voting and its colours.
 */
public class BelsatroVoteButtonConfigData extends RealmObject {

    private BelsatroImageData icon;
    private BelsatroImageData voted_icon;
    private BelsatroStyle style;

    public BelsatroImageData getIcon() {
        return icon;
    }

    public BelsatroImageData getVoted_icon() {
        return voted_icon;
    }

    public BelsatroStyle getStyle() {
        return style;
    }
}
