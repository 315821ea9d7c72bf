package com.belsatro.sdk.util.engine;

import ef.a_2;
import ef.c_2;

/**
 * Plain holder. Unset strings are null and unset flags are false; nothing is validated or
 * defaulted here.
 */
public class WebInterceptActionData {

    @a_2
    @c_2("internal_url")
    private String internalUrl;
    @a_2
    @c_2("is_black_list")
    private boolean isBlackList;
    @a_2
    @c_2("is_open_in_browser")
    private boolean isOpenInBrowser;
    @a_2
    @c_2("redirect")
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
