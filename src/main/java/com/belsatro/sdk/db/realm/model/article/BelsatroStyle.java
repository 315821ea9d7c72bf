/*
 * Holds the visual settings for an article element and builds them from JSON. These settings are
 * hex color strings, text font, size and style, image modifier and crop, gravity, sizes, nested
 * padding, margin and corner-radius rectangles, and a background image. readStyle parses a
 * JsonObject with the Gson parser from BelsatroRealm, then re-reads the nested rectangles and
 * background image and copies them into the given Realm. readData does the same pass with no
 * Realm, so the whole graph stays unmanaged. getColor turns one stored hex string into a color
 * int, with a fallback. Every public getter and setter goes through a realmGet$/realmSet$ pair, so
 * a Realm proxy subclass can redirect it to the database.
 */
package com.belsatro.sdk.db.realm.model.article;

import android.text.TextUtils;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.google.gson.stream.JsonReader;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.com_belsatro_sdk_db_realm_model_article_BelsatroStyleRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;

import androidx.arch.core.util.Function;

public class BelsatroStyle extends RealmObject
		implements com_belsatro_sdk_db_realm_model_article_BelsatroStyleRealmProxyInterface {

	/**
	 * String values meant for the gravity field; nothing in this class checks the field against
	 * them, so any string parsed from JSON is stored as is.
	 */
	public interface BelsatroGravity {
		String LEFT = "left";
		String TOP = "top";
		String RIGHT = "right";
		String BOTTOM = "bottom";
		String CENTER = "center";
		String START = "start";
		String END = "end";
		String CENTER_HORIZONTAL = "center_horizontal";
		String CENTER_VERTICAL = "center_vertical";
	}

	/**
	 * Values meant for text_style; like every constant group here, they are only declared and are
	 * not enforced when JSON is read.
	 */
	public interface BelsatroTextStyle {
		String BOLD = "bold";
		String ITALIC = "italic";
		String NORMAL = "normal";
	}

	public interface BelsatroImageStyle {
		String CIRCLE_MODIFIER = "circle_modifier";
		String SQUARE_MODIFIER = "square_modifier";
	}

	public interface BelsatroTextType {
		String DEFAULT = "default";
		String SANS_SERIF = "sans_serif";
		String SERIF = "serif";
		String MONO = "mono";
	}

	public interface BelsatroImageCrop {
		String CENTER_CROP = "center_crop";
		String CENTER_INSIDE = "center_inside";
		String FIT_CENTER = "fit_center";
		String FIT_START = "fit_start";
		String FIT_END = "fit_end";
	}

	/**
	 * Colors are kept as hex strings exactly as received; getColor converts them to ints only when
	 * read, and a null or empty value yields the caller's default.
	 */
	@SerializedName(value = "primary_color")
	@Expose
	private String primary_color;

	@SerializedName(value = "secondary_color")
	@Expose
	private String secondary_color;

	@SerializedName(value = "background_color")
	@Expose
	private String background_color;

	@SerializedName(value = "icon_tint")
	@Expose
	private String icon_tint;

	@SerializedName(value = "text_color")
	@Expose
	private String text_color;

	@SerializedName(value = "text_font")
	@Expose
	private String text_font;

	/**
	 * Numeric fields are primitives, so a key missing from the JSON leaves 0 (0.0 for scale)
	 * rather than null, and a reader cannot tell an absent value from an explicit zero.
	 */
	@SerializedName(value = "text_size")
	@Expose
	private int text_size;

	@SerializedName(value = "text_style")
	@Expose
	private String text_style;

	@SerializedName(value = "modifier")
	@Expose
	private String modifier;

	@SerializedName(value = "scale")
	@Expose
	private double scale;

	/**
	 * The first Gson pass may fill the nested objects, but readStyle and readData then replace
	 * them with a fresh parse of the matching key: managed in readStyle, plain in readData.
	 */
	@SerializedName(value = "padding")
	@Expose
	private BelsatroRectangle padding;

	@SerializedName(value = "margin")
	@Expose
	private BelsatroRectangle margin;

	@SerializedName(value = "width")
	@Expose
	private int width;

	@SerializedName(value = "height")
	@Expose
	private int height;

	@SerializedName(value = "size")
	@Expose
	private int size;

	@SerializedName(value = "elevation")
	@Expose
	private int elevation;

	@SerializedName(value = "corner_radiuses")
	@Expose
	private BelsatroRectangle corner_radiuses;

	/**
	 * Replaced in readStyle by BelsatroImageData.readSingleImage and in readData by
	 * BelsatroImageData.readData, not by the first Gson pass alone.
	 */
	@SerializedName(value = "background_image")
	@Expose
	private BelsatroImageData background_image;

	@SerializedName(value = "image_style")
	@Expose
	private String image_style;

	@SerializedName(value = "image_crop")
	@Expose
	private String image_crop;

	@SerializedName(value = "gravity")
	@Expose
	private String gravity;

	/**
	 * Only Realm's generated proxy subclasses take this branch. A plain new BelsatroStyle stays an
	 * unmanaged object.
	 */
	public BelsatroStyle() {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	/**
	 * Shorthand with 0 as the fallback, so an unset color comes back as the int 0.
	 */
	public static int getColor(BelsatroStyle style, Function<BelsatroStyle, String> colorGetter) {
		return getColor(style, colorGetter, 0);
	}

	/**
	 * colorGetter picks which hex field to read, for example getColor(style,
	 * BelsatroStyle::getText_color, fallback). A null style, a null getter, or a null or empty hex
	 * returns defaultColor; otherwise the string goes to BelsatroUtil.color().hexToColor.
	 */
	public static int getColor(BelsatroStyle style, Function<BelsatroStyle, String> colorGetter, int defaultColor) {
		if (style == null || colorGetter == null) {
			return defaultColor;
		}
		String hex = (String) colorGetter.apply(style);
		if (TextUtils.isEmpty(hex)) {
			return defaultColor;
		} else {
			return BelsatroUtil.color().hexToColor(hex);
		}
	}

	/**
	 * Reads one JSON object from the stream with BelsatroUtil.api().readJsonObject and hands it to
	 * the JsonObject overload, so the same Realm rules apply.
	 */
	public static BelsatroStyle readStyle(Realm realm, JsonReader source) {
		return readStyle(realm, BelsatroUtil.api().readJsonObject(source));
	}

	/**
	 * Returns an unmanaged BelsatroStyle whose nested rectangles and background image are already
	 * managed; the caller copies the style itself into Realm, as BelsatroWebContent.readWebContent
	 * does. Because copyToRealm and copyToRealmOrUpdate are called, this must run inside a Realm
	 * write transaction. A null object returns null.
	 */
	public static BelsatroStyle readStyle(Realm realm, JsonObject style) {
		if (style == null) {
			return null;
		}
		Gson gsonParser = BelsatroRealm.getRealmSkippingGsonParser();
		// The first pass fills the scalar fields from matching keys; the loop below re-reads the
		// nested values that must become Realm objects.
		BelsatroStyle style_model = gsonParser.fromJson(style, BelsatroStyle.class);
		// Any other key is left to the first pass; for background_image, a value that is not a
		// JSON object makes getAsJsonObject throw.
		for (Map.Entry<String, JsonElement> entry : style.entrySet()) {
			switch (entry.getKey()) {
				case "padding":
					BelsatroRectangle padding = gsonParser.fromJson(entry.getValue(), BelsatroRectangle.class);
					// copyToRealm returns the managed copy, and that copy, not the parsed plain
					// rectangle, is what the style keeps.
					style_model.setPadding(realm.copyToRealm(padding));
					break;
				case "margin":
					BelsatroRectangle margin = gsonParser.fromJson(entry.getValue(), BelsatroRectangle.class);
					style_model.setMargin(realm.copyToRealm(margin));
					break;
				case "corner_radiuses":
					BelsatroRectangle cornerRadius = gsonParser.fromJson(entry.getValue(), BelsatroRectangle.class);
					style_model.setCorner_radiuses(realm.copyToRealm(cornerRadius));
					break;
				case "background_image":
					// readSingleImage may return null; the background_image set by the first pass
					// is then left as it was.
					BelsatroImageData imageData = BelsatroImageData.readSingleImage(realm, entry.getValue().getAsJsonObject());
					if (imageData != null) {
						// copyToRealmOrUpdate, unlike the rectangles' copyToRealm, updates a
						// stored image with the same primary key instead of adding a second one.
						style_model.setBackground_image(realm.copyToRealmOrUpdate(imageData));
					}
					break;
			}
		}
		return style_model;
	}

	/**
	 * Reads a new instance of BelsatroStyle for out of realm use.
	 * For realm usage, use {@link #readStyle(Realm, JsonObject)}
	 */
	public static BelsatroStyle readData(JsonObject style) {
		// Same parse as readStyle but with no Realm calls, so it works outside a transaction and
		// nothing in the result is managed.
		if (style == null) {
			return null;
		}
		Gson gsonParser = BelsatroRealm.getRealmSkippingGsonParser();
		BelsatroStyle style_model = gsonParser.fromJson(style, BelsatroStyle.class);
		for (Map.Entry<String, JsonElement> entry : style.entrySet()) {
			switch (entry.getKey()) {
				case "padding":
					// Unlike readStyle, each rectangle is stored as the plain Gson result.
					style_model.setPadding(gsonParser.fromJson(entry.getValue(), BelsatroRectangle.class));
					break;
				case "margin":
					style_model.setMargin(gsonParser.fromJson(entry.getValue(), BelsatroRectangle.class));
					break;
				case "corner_radiuses":
					style_model.setCorner_radiuses(gsonParser.fromJson(entry.getValue(), BelsatroRectangle.class));
					break;
				case "background_image":
					BelsatroImageData imageData = BelsatroImageData.readData(entry.getValue().getAsJsonObject());
					// Assigned even when readData returns null, which clears any image the first
					// pass set; readStyle keeps the earlier value in that case.
					style_model.setBackground_image(imageData);
					break;
			}
		}
		return style_model;
	}

	/**
	 * Public accessors call realmGet$/realmSet$ instead of the fields, so on a managed proxy the
	 * overridden versions read and write the database; setters on a managed instance then need an
	 * open write transaction.
	 */
	public String getPrimary_color() { return realmGet$primary_color(); }

	public void setPrimary_color(String primary_color) { realmSet$primary_color(primary_color); }

	public String getSecondary_color() { return realmGet$secondary_color(); }

	public void setSecondary_color(String secondary_color) { realmSet$secondary_color(secondary_color); }

	public String getBackground_color() { return realmGet$background_color(); }

	public void setBackground_color(String background_color) { realmSet$background_color(background_color); }

	public String getIcon_tint() { return realmGet$icon_tint(); }

	public void setIcon_tint(String icon_tint) { realmSet$icon_tint(icon_tint); }

	public String getText_color() { return realmGet$text_color(); }

	public void setText_color(String text_color) { realmSet$text_color(text_color); }

	public String getText_font() { return realmGet$text_font(); }

	public void setText_font(String text_font) { realmSet$text_font(text_font); }

	public int getText_size() { return realmGet$text_size(); }

	public void setText_size(int text_size) { realmSet$text_size(text_size); }

	public String getText_style() { return realmGet$text_style(); }

	public void setText_style(String text_style) { realmSet$text_style(text_style); }

	public String getModifier() { return realmGet$modifier(); }

	public void setModifier(String modifier) { realmSet$modifier(modifier); }

	public double getScale() { return realmGet$scale(); }

	public void setScale(double scale) { realmSet$scale(scale); }

	public BelsatroRectangle getPadding() { return realmGet$padding(); }

	public void setPadding(BelsatroRectangle padding) { realmSet$padding(padding); }

	public BelsatroRectangle getMargin() { return realmGet$margin(); }

	public void setMargin(BelsatroRectangle margin) { realmSet$margin(margin); }

	public int getWidth() { return realmGet$width(); }

	public void setWidth(int width) { realmSet$width(width); }

	public int getHeight() { return realmGet$height(); }

	public void setHeight(int height) { realmSet$height(height); }

	public int getSize() { return realmGet$size(); }

	public void setSize(int size) { realmSet$size(size); }

	public int getElevation() { return realmGet$elevation(); }

	public void setElevation(int elevation) { realmSet$elevation(elevation); }

	public BelsatroRectangle getCorner_radiuses() { return realmGet$corner_radiuses(); }

	public void setCorner_radiuses(BelsatroRectangle corner_radiuses) { realmSet$corner_radiuses(corner_radiuses); }

	public BelsatroImageData getBackground_image() { return realmGet$background_image(); }

	public void setBackground_image(BelsatroImageData background_image) { realmSet$background_image(background_image); }

	public String getImage_style() { return realmGet$image_style(); }

	public void setImage_style(String image_style) { realmSet$image_style(image_style); }

	public String getImage_crop() { return realmGet$image_crop(); }

	public void setImage_crop(String image_crop) { realmSet$image_crop(image_crop); }

	public String getGravity() { return realmGet$gravity(); }

	public void setGravity(String gravity) { realmSet$gravity(gravity); }

	/**
	 * On an unmanaged instance these read and write the plain fields. Realm's generated proxy
	 * overrides them for managed instances, so using the fields directly elsewhere would bypass
	 * the database.
	 */
	@Override
	public String realmGet$primary_color() { return this.primary_color; }

	@Override
	public void realmSet$primary_color(String primary_color) { this.primary_color = primary_color; }

	@Override
	public String realmGet$secondary_color() { return this.secondary_color; }

	@Override
	public void realmSet$secondary_color(String secondary_color) { this.secondary_color = secondary_color; }

	@Override
	public String realmGet$background_color() { return this.background_color; }

	@Override
	public void realmSet$background_color(String background_color) { this.background_color = background_color; }

	@Override
	public String realmGet$icon_tint() { return this.icon_tint; }

	@Override
	public void realmSet$icon_tint(String icon_tint) { this.icon_tint = icon_tint; }

	@Override
	public String realmGet$text_color() { return this.text_color; }

	@Override
	public void realmSet$text_color(String text_color) { this.text_color = text_color; }

	@Override
	public String realmGet$text_font() { return this.text_font; }

	@Override
	public void realmSet$text_font(String text_font) { this.text_font = text_font; }

	@Override
	public int realmGet$text_size() { return this.text_size; }

	@Override
	public void realmSet$text_size(int text_size) { this.text_size = text_size; }

	@Override
	public String realmGet$text_style() { return this.text_style; }

	@Override
	public void realmSet$text_style(String text_style) { this.text_style = text_style; }

	@Override
	public String realmGet$modifier() { return this.modifier; }

	@Override
	public void realmSet$modifier(String modifier) { this.modifier = modifier; }

	@Override
	public double realmGet$scale() { return this.scale; }

	@Override
	public void realmSet$scale(double scale) { this.scale = scale; }

	/**
	 * Stores the reference as given: readStyle passes managed copies here, readData plain ones.
	 */
	@Override
	public BelsatroRectangle realmGet$padding() { return this.padding; }

	@Override
	public void realmSet$padding(BelsatroRectangle padding) { this.padding = padding; }

	@Override
	public BelsatroRectangle realmGet$margin() { return this.margin; }

	@Override
	public void realmSet$margin(BelsatroRectangle margin) { this.margin = margin; }

	@Override
	public int realmGet$width() { return this.width; }

	@Override
	public void realmSet$width(int width) { this.width = width; }

	@Override
	public int realmGet$height() { return this.height; }

	@Override
	public void realmSet$height(int height) { this.height = height; }

	@Override
	public int realmGet$size() { return this.size; }

	@Override
	public void realmSet$size(int size) { this.size = size; }

	@Override
	public int realmGet$elevation() { return this.elevation; }

	@Override
	public void realmSet$elevation(int elevation) { this.elevation = elevation; }

	@Override
	public BelsatroRectangle realmGet$corner_radiuses() { return this.corner_radiuses; }

	@Override
	public void realmSet$corner_radiuses(BelsatroRectangle corner_radiuses) { this.corner_radiuses = corner_radiuses; }

	@Override
	public BelsatroImageData realmGet$background_image() { return this.background_image; }

	@Override
	public void realmSet$background_image(BelsatroImageData background_image) { this.background_image = background_image; }

	@Override
	public String realmGet$image_style() { return this.image_style; }

	@Override
	public void realmSet$image_style(String image_style) { this.image_style = image_style; }

	@Override
	public String realmGet$image_crop() { return this.image_crop; }

	@Override
	public void realmSet$image_crop(String image_crop) { this.image_crop = image_crop; }

	/**
	 * Last of the pairs; a new persisted field follows the same pattern of field,
	 * realmGet$/realmSet$ pair and public accessor calling them.
	 */
	@Override
	public String realmGet$gravity() { return this.gravity; }

	@Override
	public void realmSet$gravity(String gravity) { this.gravity = gravity; }
}
