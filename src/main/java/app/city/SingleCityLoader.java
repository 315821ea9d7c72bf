/*
 * Fetches one city by its UUID from the geo API and stores it in Realm. getRequest formats the
 * UUID into the city_by_uuid_path string with no extra query parameters. A successful response is
 * read as a JsonReader, and parseCityResponse runs saveSingleCity inside a synchronous Realm
 * transaction. Error responses go to onResponse, which is empty here, and onFinish submits this
 * command to ApiService.
 */
package app.city;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import java.io.IOException;

import app.core.BelsatroSettings;

import app.request.AbstractCallbackCommand;
import app.request.ApiService;
import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import app.resources2.StringRes;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class SingleCityLoader extends AbstractCallbackCommand {

    /**
     * Stored as given with no null check, unlike the search loader's query; it is used both in the
     * URL and in the error log.
     */
    private final String uuid;

    public SingleCityLoader(String uuid) {
        super(new StreamResponseParser(), new RawResponseParser());
        this.uuid = uuid;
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
        // The cast relies on the StreamResponseParser given to super producing a JsonReader.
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

        BelsatroRealmHelper.transaction(realm -> { saveSingleCity(reader, realm); }).runTransactionSync();
    }

    private void saveSingleCity(JsonReader reader, Realm realm) {
        BelsatroCityData city = null;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String elementName = reader.nextName();
                // Only an element named data is read as a city. Any other name is logged and
                // handed to skipValue.
                switch (elementName) {
                    case "data":
                        // Each data element is written to Realm as soon as it is read rather than
                        // being collected first; a null result from readCity writes nothing.
                        city = BelsatroCityData.readCity(reader, null, null);
                        if (city != null)
                            realm.copyToRealmOrUpdate(city);
                        break;
                    default:
                        logDebug("skipping[%s]", elementName);
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        } catch (IOException e) {
            logInfoThrowable(e, "Error reading single city for UUID[%s] JsonReader", uuid);
        }
    }
    @Override
    public Request getRequest() {
        final Request.Builder builder = new Request.Builder();
        String urlString = BelsatroSettings.getResourceString(R.string.city_by_uuid_path, uuid);
        // A null map passes no query parameters, whereas the search request adds a limit.
        builder.url(BelsatroUtil.api().makeGeoApiUrl(urlString, null));
        builder.get();
        return builder.build();
    }
}
