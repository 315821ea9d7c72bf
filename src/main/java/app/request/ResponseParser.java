/*
 * Base class for turning an OkHttp response into a value of type T; close2 releases whatever parse
 * left open.
 */
package app.request;

import app.log.TaggedLogger;

import okhttp3.Response;

public abstract class ResponseParser<T> extends TaggedLogger {

    public ResponseParser() {
        super();
    }

    public ResponseParser(String tag) {
        super(tag);
    }

    public abstract T parse(Response response);

    public abstract void close2();

}
