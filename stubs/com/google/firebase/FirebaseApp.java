// Stand-in for com.google.firebase.FirebaseApp (firebase-common, not served): the default app, known
// only by its name.
package com.google.firebase;

public class FirebaseApp {

    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static FirebaseApp instance;

    private final String name;

    private FirebaseApp(String name) {
        this.name = name;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            instance = new FirebaseApp(DEFAULT_APP_NAME);
        }
        return instance;
    }

    public String getName() {
        return name;
    }
}
