package com.belsatro.sdk.util.engine;

import ef.a_2;
import ef.c_2;

/**
 * Plain holder. action may be null and is returned as set. No field is checked against another.
 */
public class WebInterceptData {


    @a_2
    @c_2("host")
    private String host;
    @a_2
    @c_2("regex")
    private String regex;
    @a_2
    @c_2("action")
    private WebInterceptActionData action;
    @a_2
    @c_2("scheme")
    private String scheme;
    @a_2
    @c_2("id")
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
