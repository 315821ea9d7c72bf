/*
 * Declares the Realm getter and setter pair for each field of an animation model object, each pair
 * named after its field with realmGet$ and realmSet$. Every field is a String, boolean or int, and
 * none links to another model object.
 */
package io.realm;


public interface com_belsatro_sdk_db_realm_model_app_BelsatroAnimationDataRealmProxyInterface {
    public String realmGet$embedded_animation_id();
    public void realmSet$embedded_animation_id(String value);
    public String realmGet$lottie_animation();
    public void realmSet$lottie_animation(String value);
    public boolean realmGet$pause();
    public void realmSet$pause(boolean value);
    public boolean realmGet$auto_play();
    public void realmSet$auto_play(boolean value);
    public int realmGet$repeat_count();
    public void realmSet$repeat_count(int value);
    public int realmGet$min_frame();
    public void realmSet$min_frame(int value);
    public int realmGet$max_frame();
    public void realmSet$max_frame(int value);
    public boolean realmGet$background();
    public void realmSet$background(boolean value);
    public String realmGet$custom_data();
    public void realmSet$custom_data(String value);
}
