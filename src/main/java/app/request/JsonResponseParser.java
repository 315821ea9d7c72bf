/*
 * Reads the whole body as a string through a utility helper and parses it into a JSONObject. It
 * keeps the response so that close2 can close it.
 */
package app.request;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class JsonResponseParser extends ResponseParser<JSONObject> {

    private Response response;

    @Override
    public void close2() {
        BelsatroUtil.file().close(response);
    }

    @Override
    public JSONObject parse(Response response) {
        this.response = response;
        int code = response.code();
        String json = null;
        JSONObject jsonObject = null;
        HttpUrl jsonUrl = response.request().url();
        try {
            json = BelsatroUtil.api().getResponseString(response);
            // When the helper yields no body string, parse returns null without logging.
            if (json == null) {
                return null;
            }
            jsonObject = new JSONObject(json);
            logDebug("jsonHandled[%d][%s]: %s", code, jsonUrl, jsonObject.toString(2));
        } catch (JSONException | NullPointerException e) {
            ResponseBody body = response.body();
            if (body != null) {
                JSONObject finalJsonObject = jsonObject;
                logInfoThrowable(e, "Error loading json! [%s]Body: %s", body.contentType(), json != null ? json : finalJsonObject);
            }
        }
        return jsonObject;
    }

}
