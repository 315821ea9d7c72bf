/*
 * Wraps the body's byte stream in a Gson JsonReader and decodes gzip when the Content-Encoding
 * header asks for it. It keeps the reader, the wrapper and the response so that close2 can close
 * all of them.
 */
package app.request;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Returns a streaming reader over the body. The stream stays open until close2, so the JsonReader
 * must be read before close2.
 */
public class StreamResponseParser extends ResponseParser<JsonReader> {

    private InputStreamReader reader;
    private JsonReader wrapper;
    private Response response;

    @Override
    public void close2() {
        BelsatroUtil.file().close(reader, wrapper);
        if (null != response) {
            BelsatroUtil.file().close(response);
        }
        response = null;
    }

    @Override
    public JsonReader parse(Response response) {
        try {
            String encoding = response.header("Content-Encoding");
            ResponseBody body = response.body();
            if (body == null) {
                // A response without a body returns null and records nothing.
                return null;
            }
            // equalsIgnoreCase accepts both GZIP and gzip. Any other encoding, or none, is read as
            // plain UTF-8.
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                reader = new InputStreamReader(new GZIPInputStream(body.byteStream()), StandardCharsets.UTF_8);
            } else {
                reader = new InputStreamReader(body.byteStream(), StandardCharsets.UTF_8);
            }
            wrapper = new JsonReader(reader);
        } catch (IOException e) {
            // When opening the gzip stream fails, the error is logged and the response is still
            // recorded, so close2 releases it.
            logInfoThrowable(e, "Error getting input stream");
        }
        this.response = response;
        return wrapper;
    }

}
