/*
 * Base for the SDK's API requests. getRequest builds an OkHttp request with shared headers:
 * compression, user agent, language, platform, version, optional user and brand, and Basic
 * authorization. It then calls the subclass's addHeaders, which is where the URL and method must
 * be set. A 401 error result makes the data store handle the unauthorized state before the normal
 * error path runs. Subclasses turn off the user headers with setIncludeUser(false) and can add a
 * brand header with setBrand.
 */
package com.belsatro.sdk.service.web.request;

import com.belsatro.sdk.R;
import android.util.Base64;

import app.core.BelsatroSettings;

import app.request.AbstractCallbackCommand;
import app.request.ApiService;
import app.request.RequestManager;
import app.request.ResponseParser;

import app.resources2.StringRes;

import events.EventBus;

import util.StringUtils;

import okhttp3.Request;
import okhttp3.Response;

public abstract class BelsatroApiRequest extends AbstractCallbackCommand {

    protected static final String serverUrl = BelsatroSettings.getResourceString(R.string.server_url);
    protected static final String cdnUrl = BelsatroSettings.getResourceString(R.string.cdn_url);
    protected static final String websiteUrl = BelsatroSettings.getResourceString(R.string.website_url);
    protected final RequestManager settings = RequestManager.getInstance();
    protected final ApiService eventBus = ApiService.getInstance();
    protected final EventBus dataStore = EventBus.getInstance();
    private boolean includeUser = true;
    private String brand;

    public BelsatroApiRequest(ResponseParser success, ResponseParser error) {
        super(success, error);
    }

    public BelsatroApiRequest(String name, ResponseParser success, ResponseParser error) {
        super(name, success, error);
    }

    private String buildUserAgent() {
        return BelsatroSettings.getResourceString(R.string.user_agent_prefix) + "-Android-" + BelsatroSettings.getCache().getAppVersion();
    }

    @Override
    protected void postError(int retries, Response response) {
        // A first argument of 401 asks the data store to handle the unauthorized state, unless it
        // reports that state as already handled. The superclass error handling runs in every case.
        if (retries == 401) {
            if (!BelsatroSettings.getDataStore().isUnauthorizedHandled()) {
                BelsatroSettings.getDataStore().handleUnauthorized();
            }
        }
        super.postError(retries, response);
    }

    @Override
    public void onStart() {

    }

    @Override
    protected final void postSuccess(int returnCode, Response response) {
        super.postSuccess(returnCode, response);
    }

    @Override
    public void onSuccess2(int returnCode, Response response) {

    }

    @Override
    public void onError(int returnCode, Response response) {

    }

    @Override
    public void onFinish() {
        ApiService.getInstance().execute(this);
    }

    @Override
    public void onStatus(boolean status) {
        super.onStatus(status);
    }

    protected abstract void addHeaders(Request.Builder builder);

    /**
     * Defaults to true; when false, getRequest leaves out the user and login token headers even
     * for a logged-in user.
     */
    public void setIncludeUser(boolean includeUser) {
        this.includeUser = includeUser;
    }

    protected void setBrand(String brand) {
        this.brand = brand;
    }

    @Override
    public Request getRequest() {

        Request.Builder builder = new Request.Builder();
        builder.header("Accept-Encoding", "gzip");      //Have the server return compressed if it supports it
        builder.header("User-Agent", buildUserAgent());

        builder.header("belsatro-language", BelsatroSettings.getCache().getLanguage());
        builder.header("belsatro-platform", "android");
        builder.header("belsatro-version", BelsatroSettings.getCache().getAppVersion());

        // The user id is sent only when it is non-empty, but the token is sent whenever it is
        // non-null, so an empty token is still sent.
        if(includeUser && BelsatroSettings.getDataStore().isLoggedIn()) {
            String userId = BelsatroSettings.getDataStore().getUserId();
            if(!StringUtils.isNullOrEmpty(userId)) {
                builder.header("belsatro-user", userId);       //Only send user if we have one logged in
            }
            String token = BelsatroSettings.getDataStore().getUserToken();
            if(token != null) {
                builder.header("belsatro-login_token", token);       //Only send login token if we have one logged in
            }
        }

        if(!StringUtils.isNullOrEmpty(brand)) {
            builder.header("belsatro-brand", brand);       // Send brand id, if we have
        }

        // The Basic credentials are "username:password" taken from string resources, Base64
        // encoded with NO_WRAP so that no line break ends up inside the header value.
        builder.header("Authorization", "Basic " + Base64.encodeToString( (BelsatroSettings.getResourceString(R.string.api_username) + ":" + BelsatroSettings.getResourceString(R.string.api_password)).getBytes(), Base64.NO_WRAP));

        // Runs after the shared headers, so a subclass calling header() with the same name
        // replaces the shared value. It must also set the URL, because OkHttp's build() throws
        // when no URL was given.
        addHeaders(builder);
        return builder.build();
    }

}
