/*
 * Searches cities by a text query against the geo API and stores the matches in Realm. getRequest
 * builds a GET request from the query with a limit of 10. On success the response arrives as a
 * JsonReader, and parseCityResponse runs saveCityList inside a synchronous Realm transaction.
 * saveCityList streams the data array into city objects and writes them in one batch. Error
 * responses are cast to Response and forwarded to onResponse, which is empty here so a subclass
 * can override it, and onFinish submits this command to ApiService.
 */
package app.city;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.BelsatroSettings;

import app.request.AbstractCallbackCommand;
import app.request.ApiService;
import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import app.resources2.StringRes;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public abstract class CitySearchLoader extends AbstractCallbackCommand {

    /**
     * Never null, because the constructor turns a null query into an empty string, so getRequest
     * and the log messages use it without a check.
     */
    private final String searchString;

    public CitySearchLoader(String searchString) {
        // onSuccessResult casts the first parser's result to JsonReader and onErrorResult casts
        // the second's to Response, so both casts depend on this pairing.
        super(new StreamResponseParser(), new RawResponseParser());
        this.searchString = searchString == null ? "" : searchString;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
        ApiService.getInstance().execute(this);
    }

    @Override
    public void onStatus(boolean isSuccess) {

    }

    @Override
    public void onSuccessResult(int responseCode, Object parsedResult) {
        JsonReader stream = (JsonReader)parsedResult;
        parseCityResponse(responseCode, stream);
    }

    @Override
    public void onSuccess2(int responseCode, Response response) {
    }

    @Override
    public void onErrorResult(int responseCode, Object errorResult) {
        Response errorResponse = (Response)errorResult;
        onResponse(responseCode, errorResponse);
    }

    @Override
    public void onError(int responseCode, Response errorResponse) {
    }

    public void onResponse(int responseCode, Response response) {
    }

    public void parseCityResponse(int responseCode, JsonReader reader) {
        if (reader == null)
            return;

        // The reader is consumed inside the transaction, so parsing and the Realm write happen
        // together; a null reader skips the transaction entirely.
        BelsatroRealmHelper.transaction(realm -> { saveCityList(reader, realm); }).runTransactionSync();
    }

    private void saveCityList(JsonReader reader, Realm realm) {
        final List<BelsatroCityData> cities = new ArrayList<>();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
            String elementName = reader.nextName();
            // Every element name is checked in turn. Only data is read; other fields are skipped.
            switch (elementName) {
                case "data":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        final BelsatroCityData city = BelsatroCityData.readCity(reader, null, null);
                        // readCity can return null for an entry, and such entries are dropped
                        // rather than saved.
                        if (city != null)
                            cities.add(city);
                    }
                    reader.endArray();
                    break;
                default:
                    logDebug("skipping[%s]", elementName);
                    reader.skipValue();
                    break;
            }
            }
            reader.endObject();
        } catch (IOException e) {
            logInfoThrowable(e, "Error reading list of cities for searchString[%s] JsonReader", searchString);
        }
        // This runs even after an IOException, so cities parsed before the failure are still
        // written.
        logDebug("Saving n[%d] cities to Realm from search: %s", cities.size(), searchString);
        realm.copyToRealmOrUpdate(cities);
    }

    @Override
    public Request getRequest() {
        final Request.Builder builder = new Request.Builder();

        Map<String, String> params = new HashMap<>();
        params.put("limit", "10");

        // Each literal plus becomes %20, so new+york becomes new%20york, before the query is
        // formatted into the city_search_path string.
        String q = searchString.replaceAll("\\+", "%20");
        builder.url(BelsatroUtil.api().makeGeoApiUrl(BelsatroSettings.getResourceString(R.string.city_search_path, q), params));

        builder.get();
        return builder.build();
    }
}
