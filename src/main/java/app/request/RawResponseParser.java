/*
 * parse returns the response unchanged and remembers it so that close2 can close it. On a parser
 * that has not parsed anything, close2 only clears the field.
 */
package app.request;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import okhttp3.Response;

public class RawResponseParser extends ResponseParser<Response> {

    private Response response;

    @Override
    public void close2() {
        if (null != response) {
            BelsatroUtil.file().close(response);
        }
        response = null;
    }

    @Override
    public Response parse(Response response) {
        this.response = response;
        return response;
    }

}
