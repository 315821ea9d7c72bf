package com.belsatro.sdk.service.analytics;

/**
 * Keys used for analytics consent.
 */
public abstract class ConsentKeys {

    /**
     * Key marking the user's analytics consent.
     */
    public static String consentKey = "consent";
}
