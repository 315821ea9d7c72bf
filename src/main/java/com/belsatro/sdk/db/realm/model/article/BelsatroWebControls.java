package com.belsatro.sdk.db.realm.model.article;

import io.realm.RealmObject;

/**
 * Which buttons the control bar of a web page shows. Mapped by the Gson parser in
 * BelsatroWebContent, so field names are the JSON keys.
 */
public class BelsatroWebControls extends RealmObject {

    private boolean is_refresh;
    private boolean is_back;
    private boolean is_forward;
    private boolean is_open_in_browser;

    public boolean isIs_refresh() {
        return is_refresh;
    }

    public boolean isIs_back() {
        return is_back;
    }

    public boolean isIs_forward() {
        return is_forward;
    }

    public boolean isIs_open_in_browser() {
        return is_open_in_browser;
    }
}
