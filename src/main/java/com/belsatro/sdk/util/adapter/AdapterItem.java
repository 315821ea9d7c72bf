/*
 * One grid row: a unique id, a view type used to build its holder, and a flag separating raw views
 * from data records.
 */
package com.belsatro.sdk.util.adapter;

public class AdapterItem {

    protected final long id;
    protected int viewType;
    protected final boolean isView;

    public AdapterItem(long id, int viewType, boolean isView) {
        this.id = id;
        this.viewType = viewType;
        this.isView = isView;
    }

    public long getId() {
        return id;
    }
}
