/*
 * String keys for the kinds of content screen. The adapter switches on them to choose window
 * defaults and the fragment class. A type read from a link through LinkEngine.getType must equal
 * one of these values exactly to be matched.
 */
package com.belsatro.sdk.activity.content;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BelsatroContentType {

    /**
     * Source-only marker for String parameters and fields that hold one of these keys. It lists no
     * values, so nothing is checked at build time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    public static final String WEB = "web";
    public static final String URL = "url";
    public static final String SELECT_LOCATION = "select_location";
    public static final String IMAGE = "image";
    public static final String STUDIO = "studio";
    public static final String UPDATE = "update";
    public static final String FEED = "feed";
    public static final String SHARE = "share";
    public static final String VIDEO = "video";
    public static final String ARTICLE = "article";
    public static final String CONTEST = "contest";
    public static final String PARTICIPANT = "participant";
    public static final String SURVEY = "survey";
    public static final String UPLOAD_IMAGE = "updload_image";
    public static final String SELECT_IMAGE = "select_image";
    public static final String EDIT_CONTEST_PARTICIPANT = "edit_contest_participant";
    public static final String CUSTOM_CHROME_TAB = "cct";
    public static final String BROWSER = "browser";
    public static final String TRUSTED_WEB_ACTIVITY = "twa";
    public static final String SHOP = "shop";
}
