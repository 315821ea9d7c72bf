/*
 * Describes one web intercept rule deserialized by Gson: host, scheme, regex and id as strings,
 * plus a nested WebInterceptActionData under the "action" key. The accessors pass values through
 * unchanged.
 */
package com.belsatro.sdk.util.engine;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WebInterceptData {


    @Expose
    @SerializedName("host")
    private String host;
    @Expose
    @SerializedName("regex")
    private String regex;
    @Expose
    @SerializedName("action")
    private WebInterceptActionData action;
    @Expose
    @SerializedName("scheme")
    private String scheme;
    @Expose
    @SerializedName("id")
    private String id;

    public WebInterceptActionData getAction() {
        return action;
    }

    public String getHost() {
        return host;
    }

    public String getId() {
        return id;
    }

    public String getRegex() {
        return regex;
    }

    public String getScheme() {
        return scheme;
    }

    public void setAction(WebInterceptActionData action) {
        this.action = action;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }
}
