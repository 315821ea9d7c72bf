/*
 * Turns a profile-settings JSON object into a StudioAppProfile in two passes. First the Gson
 * instance that BelsatroRealm returns builds the object from the whole JSON. Then a loop over the
 * entries replaces the register, profile and login phases and the auth_methods list with copies
 * stored in the given Realm. Each phase is parsed by StudioProfilePhase.readProfilePhase, and each
 * auth method string is wrapped in a stored BelsatroRealmString. The profile itself is returned
 * unstored, and every copy step needs an open Realm write transaction.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.BelsatroRealmString;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class StudioAppProfile extends RealmObject {

    /**
     * These are plain scalar fields that the reader's loop never sets, so their values come only
     * from the Gson pass or the setters.
     */
    private String initial_form;
    private String firebase_project_key;
    private boolean is_forgot_your_password_enabled;
    private String alt_provider_id;

    private StudioProfilePhase register;
    private StudioProfilePhase profile;
    private StudioProfilePhase login;

    /**
     * Java starts these flags as false, and they stay false unless the Gson pass or a setter
     * changes them.
     */
    private boolean is_profile_enabled;
    private boolean is_profile_image_enabled;
    private boolean is_name_enabled;
    private boolean is_gender_enabled;
    private boolean is_age_enabled;
    private boolean is_city_enabled;
    private boolean is_logout_enabled;

    private String profile_type;
    /**
     * The reader fills this list in JSON array order, with one stored BelsatroRealmString per
     * element.
     */
    private RealmList<BelsatroRealmString> auth_methods;
    private String provider_key;

    public StudioAppProfile() {
    }

    /**
     * Returns null only for a null object.
     */
    public static StudioAppProfile readAppProfile(Realm realm, JsonObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        // What this parser leaves in the nested fields is kept when the loop below finds no
        // replacement, for example when a phase reader returns null or auth_methods is JSON null.
        StudioAppProfile appProfile = BelsatroRealm.getRealmSkippingGsonParser().fromJson(jsonObject, StudioAppProfile.class);
        Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();

        for (Map.Entry<String, JsonElement> entry : entries) {
            JsonElement val = entry.getValue();

            switch (entry.getKey()) {
                case "register":
                    // A JSON null is passed on as null instead of calling getAsJsonObject, which
                    // would throw on it; any other non-object value still throws.
                    StudioProfilePhase register = StudioProfilePhase.readProfilePhase(realm, val.isJsonNull() ? null : val.getAsJsonObject());
                    if (register != null) {
                        // copyToRealm adds a new stored phase on each read, so reading the same
                        // profile twice stores each phase twice.
                        appProfile.setRegister(realm.copyToRealm(register));
                    }
                    break;
                case "profile":
                    StudioProfilePhase profile = StudioProfilePhase.readProfilePhase(realm, val.isJsonNull() ? null : val.getAsJsonObject());
                    if (profile != null) {
                        appProfile.setProfile(realm.copyToRealm(profile));
                    }
                    break;
                case "login":
                    StudioProfilePhase login = StudioProfilePhase.readProfilePhase(realm, val.isJsonNull() ? null : val.getAsJsonObject());
                    if (login != null) {
                        appProfile.setLogin(realm.copyToRealm(login));
                    }
                    break;
                case "auth_methods":
                    // A JSON null skips this key; any other non-array value makes getAsJsonArray
                    // throw IllegalStateException.
                    JsonArray authMethods = val.isJsonNull() ? null : val.getAsJsonArray();
                    if (authMethods != null) {
                        // An empty array still installs an empty list, replacing whatever the Gson
                        // pass set.
                        RealmList<BelsatroRealmString> realmStrings = new RealmList<>();
                        // Elements must be JSON primitives; an object or a JSON null element makes
                        // getAsString throw and ends the read.
                        for (int i = 0; i < authMethods.size(); i++) {
                            // The JSON array order is kept. Each value is wrapped because this
                            // RealmList holds BelsatroRealmString objects, not plain strings.
                            String method = authMethods.get(i).getAsString();
                            BelsatroRealmString realmString = new BelsatroRealmString();
                            realmString.setValue(method);
                            // Each wrapper is stored before it joins the list, so an array of two
                            // strings adds two new BelsatroRealmString rows on every read, even
                            // when the same values were stored before.
                            realmString = realm.copyToRealm(realmString);
                            realmStrings.add(realmString);
                        }
                        appProfile.setAuth_methods(realmStrings);
                    }
                    break;
            }
        }

        return appProfile;
    }

    public String getAlt_provider_id() {
        return alt_provider_id;
    }

    public RealmList<BelsatroRealmString> getAuth_methods() {
        return auth_methods;
    }

    public String getFirebase_project_key() {
        return firebase_project_key;
    }

    public String getInitial_form() {
        return initial_form;
    }

    public StudioProfilePhase getLogin() {
        return login;
    }

    public StudioProfilePhase getProfile() {
        return profile;
    }

    public String getProfile_type() {
        return profile_type;
    }

    public String getProvider_key() {
        return provider_key;
    }

    public StudioProfilePhase getRegister() {
        return register;
    }

    public boolean isIs_age_enabled() {
        return is_age_enabled;
    }

    public boolean isIs_city_enabled() {
        return is_city_enabled;
    }

    public boolean isIs_forgot_your_password_enabled() {
        return is_forgot_your_password_enabled;
    }

    public boolean isIs_gender_enabled() {
        return is_gender_enabled;
    }

    public boolean isIs_logout_enabled() {
        return is_logout_enabled;
    }

    public boolean isIs_name_enabled() {
        return is_name_enabled;
    }

    public boolean isIs_profile_enabled() {
        return is_profile_enabled;
    }

    public boolean isIs_profile_image_enabled() {
        return is_profile_image_enabled;
    }

    public void setAlt_provider_id(String alt_provider_id) {
        this.alt_provider_id = alt_provider_id;
    }

    public void setAuth_methods(RealmList<BelsatroRealmString> auth_methods) {
        this.auth_methods = auth_methods;
    }

    public void setFirebase_project_key(String firebase_project_key) {
        this.firebase_project_key = firebase_project_key;
    }

    /**
     * Returns this so calls can be chained, which only this setter and
     * setIs_forgot_your_password_enabled allow; the other setters return void.
     */
    public StudioAppProfile setInitial_form(String initial_form) {
        this.initial_form = initial_form;
        return this;
    }

    public void setIs_age_enabled(boolean is_age_enabled) {
        this.is_age_enabled = is_age_enabled;
    }

    public void setIs_city_enabled(boolean is_city_enabled) {
        this.is_city_enabled = is_city_enabled;
    }

    public StudioAppProfile setIs_forgot_your_password_enabled(boolean is_forgot_your_password_enabled) {
        this.is_forgot_your_password_enabled = is_forgot_your_password_enabled;
        return this;
    }

    public void setIs_gender_enabled(boolean is_gender_enabled) {
        this.is_gender_enabled = is_gender_enabled;
    }

    public void setIs_logout_enabled(boolean is_logout_enabled) {
        this.is_logout_enabled = is_logout_enabled;
    }

    public void setIs_name_enabled(boolean is_name_enabled) {
        this.is_name_enabled = is_name_enabled;
    }

    public void setIs_profile_enabled(boolean is_profile_enabled) {
        this.is_profile_enabled = is_profile_enabled;
    }

    public void setIs_profile_image_enabled(boolean is_profile_image_enabled) {
        this.is_profile_image_enabled = is_profile_image_enabled;
    }

    public void setLogin(StudioProfilePhase login) {
        this.login = login;
    }

    public void setProfile(StudioProfilePhase profile) {
        this.profile = profile;
    }

    public void setProfile_type(String profile_type) {
        this.profile_type = profile_type;
    }

    public void setProvider_key(String provider_key) {
        this.provider_key = provider_key;
    }

    public void setRegister(StudioProfilePhase register) {
        this.register = register;
    }
}
