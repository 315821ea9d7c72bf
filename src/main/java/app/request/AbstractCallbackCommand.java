/*
 * Base class for an HTTP command that RequestManager runs on a pool thread, and that receives the
 * OkHttp result through its Callback methods. onResponse chooses the success parser or the error
 * parser by whether the status is in 200–299, and hands the parsed value to onSuccessResult or
 * onErrorResult on the calling thread. It then posts the listener call and onSuccess2 or onError
 * through WorkService.runOnMain. The listener setters return this, so they can be chained before
 * the command is enqueued.
 */
package app.request;

import android.text.TextUtils;

import app.log.TaggedLogger;
import events.WorkService;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Response;

public abstract class AbstractCallbackCommand<Input, Output> extends TaggedLogger implements Command, Callback {

    protected final String name;
    protected final ResponseParser<Output> successParser;
    protected final ResponseParser<Input> errorParser;
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json");
    private Response response;
    protected AbstractCallbackCommand.SuccessListener successListener;
    protected Command next;
    protected AbstractCallbackCommand.ErrorListener errorListener;
    protected AbstractCallbackCommand.StatusListener statusListener;
    private boolean stackable = false;
    private boolean skipIfOngoing = false;

    protected abstract void onSuccessResult(int code, Output input);

    protected abstract void onErrorResult(int code, Input input);

    public abstract void onFinish();

    public abstract void onError(int code, Response response);

    public abstract void onSuccess2(int code, Response response);

    public AbstractCallbackCommand(ResponseParser<Output> successParser, ResponseParser<Input> errorParser) {
        // For an anonymous subclass getSimpleName() is empty, so the name falls back to the
        // superclass; e.g. new LoginCommand(){...} is named LoginCommand. The name is the key
        // RequestManager uses for its running counts and its parked commands.
        String name = getClass().getSimpleName();
        if (TextUtils.isEmpty(name)) {
            Class<?> superClass = getClass().getSuperclass();
            if (superClass != null) {
                name = superClass.getSimpleName();
            }
        }
        this.name = name;
        this.successParser = successParser;
        this.errorParser = errorParser;
    }

    public AbstractCallbackCommand(String name, ResponseParser<Output> successParser, ResponseParser<Input> errorParser) {
        // The given name also becomes the logger tag here.
        super(name);
        this.name = name;
        this.successParser = successParser;
        this.errorParser = errorParser;
    }

    protected Input parseError(Response response) {
        return errorParser.parse(response);
    }

    protected Output parseSuccess(Response response) {
        return successParser.parse(response);
    }

    protected void postError(final int code, final Response response) {
        WorkService.runOnMain(() -> dispatchError(code, response));
    }

    protected void postSuccess(final int code, final Response response) {
        WorkService.runOnMain(() -> dispatchSuccess(code, response));
    }

    @Override
    public void onStatus(boolean isStart) {
        if (statusListener != null) {
            statusListener.onStatusChanged(isStart);
        }
    }

    @Override
    public Command getNext() {
        return next;
    }

    public AbstractCallbackCommand setStatusListener(AbstractCallbackCommand.StatusListener statusListener) {
        this.statusListener = statusListener;
        return this;
    }

    public AbstractCallbackCommand setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
        return this;
    }

    public AbstractCallbackCommand setSuccessListener(SuccessListener successListener) {
        this.successListener = successListener;
        return this;
    }

    /**
     * When true, RequestManager parks this command while another command of the same name runs. It
     * reports that run's outcome to this command instead of sending a request.
     */
    public void setSkipIfOngoing(boolean skipIfOngoing) {
        this.skipIfOngoing = skipIfOngoing;
    }

    public interface StatusListener {
        void onStatusChanged(boolean isStart);
    }

    public interface ErrorListener {
        void onError(int code);
    }

    public interface SuccessListener {
        void onSuccess();
    }

    @Override
    public void onResponse(Call call, Response apiResponse) {
        this.response = apiResponse;
        long logTime;
        int code = apiResponse.code();
        // For example, a 404 goes to the error parser and onErrorResult, and postError then
        // reports 404 to the error listener.
        if (apiResponse.isSuccessful()) {
            final Output input = parseSuccess(apiResponse);
            logTime = System.currentTimeMillis();
            // Runs synchronously on the delivering thread, before any listener is notified.
            onSuccessResult(code, input);
            logDebug("handleSuccessResult[%sms]", System.currentTimeMillis() - logTime);
            logError("[%d]success: %s", code, input != null ? input.toString() : "null");
            postSuccess(code, apiResponse);
        } else {
            final Input error = parseError(apiResponse);
            logTime = System.currentTimeMillis();
            onErrorResult(code, error);
            logDebug("handleErrorResult[%sms]", System.currentTimeMillis() - logTime);
            logInfo("internalOnError[%d]url[%s]", code, apiResponse.request().url().toString());
            postError(code, apiResponse);
        }
        // Both parsers are closed right after the dispatch is posted, even though only one of them
        // parsed. A parsed value that stays open, such as a stream reader, must therefore be
        // consumed in onSuccessResult or onErrorResult.
        successParser.close2();
        errorParser.close2();
    }

    @Override
    public void onFailure(Call call, IOException exception) {
        logInfoThrowable(exception, "Failure to perform request");
        boolean isTimeout = exception instanceof SocketTimeoutException;
        // A SocketTimeoutException is reported as -504 and every other IOException as
        // RequestManager.ERROR_NETWORK. The response passed on is null in both cases.
        int errorCode = isTimeout ? -504 : RequestManager.ERROR_NETWORK;
        postError(errorCode, null);
    }

    @Override
    public boolean isStackable() {
        return stackable;
    }

    @Override
    public boolean shouldSkipIfOngoing() {
        return skipIfOngoing;
    }

    private void dispatchError(int code, Response response) {
        if (errorListener != null) {
            errorListener.onError(code);
        }
        onError(code, response);
    }

    private void dispatchSuccess(int code, Response response) {
        if (successListener != null) {
            successListener.onSuccess();
        }
        onSuccess2(code, response);
    }

    @Override
    public String getName() {
        return name;
    }

}
