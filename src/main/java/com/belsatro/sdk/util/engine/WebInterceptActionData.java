/*
 * Holds the action part of a web intercept rule, mapped by Gson from the JSON keys internal_url,
 * is_black_list, is_open_in_browser and redirect. The getters and setters read and write the
 * fields directly with no checks.
 */
package com.belsatro.sdk.util.engine;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WebInterceptActionData {

    @Expose
    @SerializedName("internal_url")
    private String internalUrl;
    @Expose
    @SerializedName("is_black_list")
    private boolean isBlackList;
    @Expose
    @SerializedName("is_open_in_browser")
    private boolean isOpenInBrowser;
    @Expose
    @SerializedName("redirect")
    private String redirect;

    public String getInternalUrl() {
        return internalUrl;
    }

    public String getRedirect() {
        return redirect;
    }

    public boolean isBlackList() {
        return isBlackList;
    }

    public boolean isOpenInBrowser() {
        return isOpenInBrowser;
    }

    public void setBlackList(boolean blackList) {
        isBlackList = blackList;
    }

    public void setInternalUrl(String internalUrl) {
        this.internalUrl = internalUrl;
    }

    public void setOpenInBrowser(boolean openInBrowser) {
        isOpenInBrowser = openInBrowser;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }
}
