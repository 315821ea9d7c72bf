/*
 * Wraps a plain GET to a given video URL in the SDK's API request type, with raw parsers for both
 * outcomes. Results go to two hooks with empty bodies that subclasses override to react.
 */
package app.request2;

import app.request.RawResponseParser;

import okhttp3.Request;
import okhttp3.Response;

import com.belsatro.sdk.service.web.request.BelsatroApiRequest;

public class CheckVideoUrlRequest extends BelsatroApiRequest {

    private final String videoUrl;

    public CheckVideoUrlRequest(String videoUrl) {
        super(String.format("CheckVideoUrl[%s]", videoUrl), new RawResponseParser(), new RawResponseParser());
        this.videoUrl = videoUrl;
        setSkipIfOngoing(true);
    }

    @Override
    protected void onErrorResult(int requestId, Object result) {
        onResponse(requestId, (Response) result);
    }

    @Override
    protected void onSuccessResult(int requestId, Object result) {
        onError5(requestId, (Response) result);
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        // Sets the target and method rather than headers. getRequest calls this on a fresh
        // builder, so the built request is a GET of videoUrl.
        builder.url(videoUrl).get();
    }

    protected void onResponse(int requestId, Response response) {
    }

    protected void onError5(int requestId, Response response) {

    }

    @Override
    public Request getRequest() {
        Request.Builder builder = new Request.Builder();
        addHeaders(builder);
        return builder.build();
    }
}
