/*
 * Declares the Realm accessors for each field of a style model object, with a realmGet$ getter and
 * a realmSet$ setter per field. Colors, font, text style, modifier, image style, crop and gravity
 * are held as Strings, sizes as ints and scale as a double.
 */
package io.realm;


public interface com_belsatro_sdk_db_realm_model_article_BelsatroStyleRealmProxyInterface {
    public String realmGet$primary_color();
    public void realmSet$primary_color(String value);
    public String realmGet$secondary_color();
    public void realmSet$secondary_color(String value);
    public String realmGet$background_color();
    public void realmSet$background_color(String value);
    public String realmGet$icon_tint();
    public void realmSet$icon_tint(String value);
    public String realmGet$text_color();
    public void realmSet$text_color(String value);
    public String realmGet$text_font();
    public void realmSet$text_font(String value);
    public int realmGet$text_size();
    public void realmSet$text_size(int value);
    public String realmGet$text_style();
    public void realmSet$text_style(String value);
    public String realmGet$modifier();
    public void realmSet$modifier(String value);
    /**
     * scale is the only double here; every other numeric field is an int.
     */
    public double realmGet$scale();
    public void realmSet$scale(double value);
    /**
     * padding, margin and corner_radiuses all link to BelsatroRectangle objects, so each is stored
     * as a linked object of one type rather than as a number.
     */
    public com.belsatro.sdk.db.realm.model.article.BelsatroRectangle realmGet$padding();
    public void realmSet$padding(com.belsatro.sdk.db.realm.model.article.BelsatroRectangle value);
    public com.belsatro.sdk.db.realm.model.article.BelsatroRectangle realmGet$margin();
    public void realmSet$margin(com.belsatro.sdk.db.realm.model.article.BelsatroRectangle value);
    public int realmGet$width();
    public void realmSet$width(int value);
    public int realmGet$height();
    public void realmSet$height(int value);
    public int realmGet$size();
    public void realmSet$size(int value);
    /**
     * Elevation, like width, height and size, is a primitive int, so it cannot be null.
     */
    public int realmGet$elevation();
    public void realmSet$elevation(int value);
    public com.belsatro.sdk.db.realm.model.article.BelsatroRectangle realmGet$corner_radiuses();
    public void realmSet$corner_radiuses(com.belsatro.sdk.db.realm.model.article.BelsatroRectangle value);
    /**
     * background_image links to the same BelsatroImageData type that the video model uses for its
     * image.
     */
    public com.belsatro.sdk.db.realm.model.BelsatroImageData realmGet$background_image();
    public void realmSet$background_image(com.belsatro.sdk.db.realm.model.BelsatroImageData value);
    public String realmGet$image_style();
    public void realmSet$image_style(String value);
    public String realmGet$image_crop();
    public void realmSet$image_crop(String value);
    public String realmGet$gravity();
    public void realmSet$gravity(String value);
}
