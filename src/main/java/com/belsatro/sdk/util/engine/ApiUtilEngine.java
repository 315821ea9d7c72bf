package com.belsatro.sdk.util.engine;

import com.belsatro.sdk.R;
import android.net.Uri;
import android.text.TextUtils;

import com.belsatro.sdk.service.image.ImageLoader;

import util.ResultCallback;
import app.core.BelsatroSettings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import events.WorkService;
import com.google.gson.stream.JsonReader;
import app.log.Logger2;
import app.resources2.StringRes;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stateless helpers except retryMap, which keeps per-type retry counts for the lifetime of this
 * instance and is shared by all callers.
 */
public class ApiUtilEngine {

    private static final String TAG = "ApiEngine";

    private static final String EMAIL_REGEX = "^[\\w+-.]+@[\\w+-.]+\\.[A-Za-z]{2,}$";

    /**
     * Retry counts keyed by request type. Every access goes through shouldTryAgain, which locks on
     * this map.
     */
    private final Map<Integer, Integer> retryMap = new HashMap<>();

    /**
     * Add {@link Uri} parameters to a url string.
     *
     * @param url    Url text.
     * @param params {@link Map} of parameters to add to url.
     * @return Created url string with added query parameters.
     */
    public String addUrlParams(String url, Map<String, String> params) {
        // Goes through Uri so existing query parameters are kept and the new ones are appended
        // after them.
        return addUrlParams(Uri.parse(url), params).toString();
    }

    /**
     * Read the content of a image {@link Uri} to the local storage.
     *
     * @param uri {@link Uri} to write in to storage.
     * @return Local image path.
     */
    private String loadImage(Uri uri) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        File file = null;
        try {
            long start = System.currentTimeMillis();
            inputStream = BelsatroSettings.getContext().getContentResolver().openInputStream(uri);

            // A random UUID name keeps concurrent copies from overwriting each other in the image
            // cache dir.
            file = new File(ImageLoader.getInstance().getCacheDir(), "temp_" + UUID.randomUUID().toString());
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            // With a null stream nothing is copied.
            if (inputStream != null) {
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
            }
            Logger2.logDebug(TAG, "[%s]File handled in %sms", uri.getPath(), (System.currentTimeMillis() - start));
            outputStream.flush();

        } catch (Exception e) {
            Logger2.logDebugThrowable(e, TAG, "Problem getting image");
        }
        // Runs after both success and failure. close() swallows errors, including those from null
        // entries, so streams that were never opened are tolerated.
        BelsatroUtil.file().close(inputStream, outputStream);

        if (file != null) return file.getAbsolutePath();
        return null;
    }

    /**
     * Get local {@link File} path from given {@link Uri}.
     * In case the {@link File} cannot be read, make a local copy of the content and save it.
     *
     * @param uri Accessible image {@link Uri} to fetch local image path from.
     * @return Local image path that is accessible by the application.
     */
    public String getLocalImagePath(Uri uri) {
        if (uri == null) return null;
        String abs = uri.getPath();
        if (abs == null) {
            return null;
        }

        File file = new File(abs);

        // Copy the content to a local file if it cannot be read directly
        if (!file.canRead()) {
            // Falls back to copying the content through the content resolver into the image cache.
            return loadImage(uri);
        } else {
            Logger2.logDebug(TAG, "file[&s] already ready");
        }
        return file.getAbsolutePath();
    }

    /**
     * Returns string value of the given response.
     *
     * @param response Response.
     * @return Response as text.
     */
    public String getResponseString(Response response) {
        String string = null;

        GZIPInputStream gZIPInputStream = null;
        BufferedReader bufferedReader = null;
        try {
            // Only a body whose encoding header is exactly "gzip" (any case) is decompressed here.
            // Every other body is read as-is through apiBody.l().
            String gzipHeader = response.header("Content-Encoding");
            ResponseBody apiBody = response.body();
            if (gzipHeader != null && gzipHeader.equalsIgnoreCase("gzip")) {
                InputStream responseStream = apiBody != null ? apiBody.byteStream() : null;
                gZIPInputStream = new GZIPInputStream(responseStream);

                bufferedReader = new BufferedReader(new InputStreamReader(gZIPInputStream, StandardCharsets.UTF_8), 8192);
                String currentLine;
                StringBuilder stringBuilder = new StringBuilder();
                // readLine() strips line terminators, so a multi-line gzip body comes back joined
                // without newlines.
                while ((currentLine = bufferedReader.readLine()) != null) {
                    stringBuilder.append(currentLine);
                }
                string = stringBuilder.toString();

            } else if (apiBody != null) {
                string = apiBody.string();
            }

        } catch (IOException | IllegalArgumentException e) {
            // On a read error the method returns null, or whatever string was set before the
            // failure.
            Logger2.logInfoThrowable(e, TAG, "Error closing response string readings");
        } finally {
            // Runs on every path, so the readers and response.body() are closed even after an error.
            BelsatroUtil.file().close(gZIPInputStream, bufferedReader, response.body());
        }
        return string;
    }

    /**
     * Check if the device has connection to the internet.
     *
     * @param callback Returns {@link Boolean} inside {@link ResultCallback} - true if the device has internet, false if not.
     */
    public void hasInternetConnection(ResultCallback callback) {
        // The DNS lookup blocks, so it runs on a worker. The callback is always delivered on the
        // main thread.
        WorkService.execute(() -> {
            boolean isInternetOn;
            try {
                InetAddress inetAddress = InetAddress.getByName(BelsatroSettings.getCache().getApiHost());
                isInternetOn = !inetAddress.toString().equals("");
            } catch (UnknownHostException e) {
                Logger2.logWarnThrowable(e, TAG, "Could not check internet connection!");
                isInternetOn = false;
            }
            final boolean result = isInternetOn;
            WorkService.runOnMain(() -> {
                callback.onResult(result);
            });
        });
    }

    /**
     * Check if given password follows strong enough criteria
     *
     * @param password Password to check.
     * @return Result of the inspection. Password is ok = true, password is not ok = false.
     */
    public boolean isPasswordValid(String password) {
        // Null and "" are rejected. "abcde" fails and "abcdef" passes.
        return !TextUtils.isEmpty(password) && password.length() >= 6;
    }

    /**
     * Check if given username follows strong enough criteria
     *
     * @param username Username to check.
     * @return Result of the inspection. Username is ok = true, username is not ok = false.
     */
    public boolean isUsernameValid(String username) {
        // Null and "" are rejected. "a" fails and "ab" passes.
        return !TextUtils.isEmpty(username) && username.length() >= 2;
    }

    /**
     * Check if given email is in good format and in valid format.
     *
     * @param email Email to check.
     * @return Result of the inspection. Email is ok = true, email is not ok = false.
     */
    public boolean isValidEmail(final String email) {
        if (!TextUtils.isEmpty(email)) {
            return Pattern.compile(EMAIL_REGEX).matcher(email).matches();
        } else {
            return false;
        }
    }

    /**
     * Check if the given email is in valid format for server to accept.
     *
     * @param email Email to check.
     * @return Result of the check. Email is valid = true. Email is not valid = false.
     */
    public boolean isValidServerEmail(String email) {
        // A null email gives false instead of throwing.
        return email != null && email.matches("^[\\w+-.]+@[\\w+-.]+.[A-Za-z]{2,}$");
    }

    /**
     * Create a specific url by using given arguments.
     * This will make a url that is targeted towards the official api server.
     *
     * @param path Specific path of a single end-point.
     * @return Url string containing the api location.
     */
    public String makeApiUrl(String path) {
        return makeApiUrl(path, null);
    }

    /**
     * Create a specific url by using given arguments.
     * This will make a url that is targeted towards the official dataservice server.
     *
     * @param path Specific path of a single end-point.
     * @return Url string containing the api location.
     */
    public String makeDataServiceUrl(String path) {
        return makeDataServiceUrl(path, null);
    }

    /**
     * Create a specific url by using given arguments.
     * This will make a url that is targeted towards the official geo api server.
     *
     * @param path Specific path of a single end-point.
     * @return Url string containing the api location.
     */
    public String makeGeoApiUrl(String path, Map<String, String> params) {
        String scheme = BelsatroSettings.getResourceString(R.string.GEO_API_SCHEME);
        String geoAuth = BelsatroSettings.getResourceString(R.string.GEO_API_AUTHORITY);
        // The geo host comes from string resources, while the other builders read their host from
        // the cache.
        return makeUrl(scheme, geoAuth, path, params);
    }

    /**
     * Create a specific url by using given arguments.
     * This will make a url that is targeted towards the official psf server.
     *
     * @param path Specific path of a single end-point.
     * @return Url string containing the api location.
     */
    public String makePSFUrl(String path) {
        return makePSFUrl(path, null);
    }

    /**
     * Create a specific url by using given arguments.
     * This will make a url that is targeted towards given api url.
     *
     * @param path   Specific path of a single end-point.
     * @param params {@link Map} of parameters to add to url.
     * @return Url string containing the api location.
     */
    public String makeUrl(String scheme, String authority, String path, Map<String, String> params) {
        Uri.Builder uriBuilder = new Uri.Builder();
        // authority and path must be non-null, or split() throws.
        String[] authorityParts = authority.split("/");
        uriBuilder.scheme(scheme).authority(authorityParts[0]);
        for (int i = 1; i < authorityParts.length; i++) {
            uriBuilder.appendPath(authorityParts[i]);
        }
        String[] pathSegments = path.split("/");
        for (String segment : pathSegments) {
            // appendPath encodes each segment, so path must be plain text split by '/', not
            // already percent-encoded.
            uriBuilder.appendPath(segment);
        }
        if (params != null) {
            for (String key : params.keySet()) {
                String param = params.get(key);
                // Null or empty values are dropped here. addUrlParams keeps them.
                if (!TextUtils.isEmpty(param)) {
                    uriBuilder.appendQueryParameter(key, param);
                }
            }
        }
        return uriBuilder.build().toString();
    }

    /**
     * Create a specific url by using given arguments.
     * This will make a url that is targeted towards the official api server.
     *
     * @param path   Specific path of a single end-point.
     * @param params {@link Map} of parameters to add to url.
     * @return Url string containing the api location.
     */
    public String makeApiUrl(String path, Map<String, String> params) {
        String scheme = BelsatroSettings.getResourceString(R.string.API_SCHEME);
        // The host is read from the cache on every call, so a changed host applies to the next url
        // built.
        String authority = BelsatroSettings.getCache().getApiHost();
        return makeUrl(scheme, authority, path, params);
    }

    /**
     * Create a specific url by using given arguments.
     * This will make a url that is targeted towards the official dataservice server.
     *
     * @param path   Specific path of a single end-point.
     * @param params {@link Map} of parameters to add to url.
     * @return Url string containing the api location.
     */
    public String makeDataServiceUrl(String path, Map<String, String> params) {
        String scheme = BelsatroSettings.getResourceString(R.string.API_SCHEME);
        String authority = BelsatroSettings.getCache().getDataServiceHost();
        return makeUrl(scheme, authority, path, params);
    }

    /**
     * Create a specific url by using given arguments.
     * This will make a url that is targeted towards the official psf server.
     *
     * @param path   Specific path of a single end-point.
     * @param params {@link Map} of parameters to add to url.
     * @return Url string containing the api location.
     */
    public String makePSFUrl(String path, Map<String, String> params) {
        String scheme = BelsatroSettings.getResourceString(R.string.API_SCHEME);
        String authority = BelsatroSettings.getCache().getPsfHost();
        return makeUrl(scheme, authority, path, params);
    }

    /**
     * Add {@link Uri} parameters to already finished url.
     *
     * @param uri    Previously built {@link Uri}.
     * @param params {@link Map} of parameters to add to url.
     * @return Created {@link Uri} with added query parameters.
     */
    public Uri addUrlParams(Uri uri, Map<String, String> params) {
        Uri.Builder builder = new Uri.Builder();
        // Only scheme, authority, path and query are carried into the new Uri.
        builder.scheme(uri.getScheme()).authority(uri.getAuthority());

        for (String pathSegment : uri.getPathSegments()) builder.appendPath(pathSegment);
        for (String queryParamKey : uri.getQueryParameterNames()) {
            // getQueryParameter returns the first value only, so a repeated key collapses:
            // "a=1&a=2" becomes "a=1".
            builder.appendQueryParameter(queryParamKey, uri.getQueryParameter(queryParamKey));
        }

        if (params != null) {
            for (String key : params.keySet()) {
                // Added without checks. A key already in the url is appended a second time, not
                // replaced.
                builder.appendQueryParameter(key, params.get(key));
            }
        }

        return builder.build();
    }

    /**
     * Parse json array fro api response.
     *
     * @param jsonSource Data source for parsing.
     * @return Parsed json array, or null if nothing could be parsed.
     */
    public JsonArray readJsonArray(JsonReader jsonSource) {
        JsonElement node = JsonParser.parseReader(jsonSource);
        if (node == null || node.isJsonNull()) return null;
        return node.getAsJsonArray();
    }

    /**
     * Parse json object fro api response.
     *
     * @param jsonSource Data source for parsing.
     * @return Parsed json object, or null if nothing could be parsed.
     */
    public JsonObject readJsonObject(final JsonReader jsonSource) {
        // A null source gives null before any parsing.
        if (jsonSource == null) return null;
        JsonElement node = JsonParser.parseReader(jsonSource);
        if (node == null || node.isJsonNull()) return null;
        return node.getAsJsonObject();
    }

    /**
     * Check whether a request of the given type may be tried again and count the attempt.
     * The count of the type is cleared once no more tries are allowed.
     *
     * @param type  Type of the request.
     * @param maxId Maximum number of tries again for the request type.
     * @return True if the request should be tried again.
     */
    public boolean shouldTryAgain(int type, int maxId) {
        // get-then-put must be atomic across threads, and HashMap is not thread-safe.
        synchronized (this.retryMap) {
            Integer currentCount = this.retryMap.get(type);
            if (currentCount == null) currentCount = 0;
            // Example with maxId 2: calls return true, true, false. The false clears the count, so
            // the next call starts over at true. maxId <= 0 always gives false.
            boolean shouldRetry = currentCount < maxId;
            if (shouldRetry) {
                this.retryMap.put(type, currentCount + 1);
            } else {
                this.retryMap.remove(type);
            }
            return shouldRetry;
        }
    }
}
