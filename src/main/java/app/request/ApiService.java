/*
 * Singleton front end that forwards commands to the RequestManager singleton. Its field
 * initializer calls RequestManager.getInstance(), so RequestManager.init() must run before init()
 * here.
 */
package app.request;

import app.log.TaggedLogger;

public class ApiService extends TaggedLogger {

    private final RequestManager requestManager = RequestManager.getInstance();
    private static ApiService instance = null;

    private ApiService() {
    }

    public static ApiService getInstance() {
        ApiService result = instance;
        if (result != null) {
            return result;
        }
        throw new IllegalStateException("BelsatroApi not initialized");
    }

    public static void init() {
        if (instance != null) {
            throw new IllegalStateException("BelsatroApi already initialized.");
        }
        instance = new ApiService();
    }

    public void execute(Command command) {
        requestManager.enqueue(command);
    }

}
