/*
 * Loads and caches Typefaces for fonts. Method b looks up family and style in map b. On a miss,
 * method a gets the base Typeface for the family, either from the Font itself or from the assets
 * under fonts/, caching loaded ones by family in map c. Method e then derives the styled variant,
 * which b stores. The asset manager d comes from the callback's context when the callback is a
 * View, otherwise it stays null.
 */
package z1;

import com.airbnb.lottie.FontAssetDelegate;
import com.airbnb.lottie.model.Font;
import com.airbnb.lottie.model.MutablePair;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.airbnb.lottie.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
   private final AssetManager d;
   private final MutablePair a = new MutablePair();
   private final Map b = new HashMap();
   private final Map c = new HashMap();
   /**
    * Extension appended to the family name when loading from assets; method c changes it.
    */
   private String e = ".ttf";

   public a_2(Drawable.Callback callback, FontAssetDelegate delegate) {
      if (callback instanceof View) {
         Context context = ((View)callback).getContext();
         this.d = context.getAssets();
      } else {
         Logger.warning("LottieDrawable must be inside of a view for images to work.");
         this.d = null;
      }
   }

   private Typeface a(Font font) {
      String family = font.getFamily();
      // The family cache c is checked first; a Typeface supplied on the Font is returned without
      // being cached.
      Typeface typeface = (Typeface)this.c.get(family);
      if (typeface != null) {
         return typeface;
      } else {
         font.getStyle();
         font.getName();
         if (font.getTypeface() != null) {
            return font.getTypeface();
         } else {
            // Example: family "Sans" with the default extension loads "fonts/Sans.ttf".
            StringBuilder path = new StringBuilder();
            path.append("fonts/");
            path.append(family);
            path.append(this.e);
            typeface = Typeface.createFromAsset(this.d, path.toString());
            this.c.put(family, typeface);
            return typeface;
         }
      }
   }

   // Derives the Typeface style flags from the words in the style name.
   private Typeface e(Typeface typeface, String style) {
      // Matching is case-sensitive: "Bold Italic" gives 3 (BOLD_ITALIC), while "bold" gives 0
      // (NORMAL).
      boolean italic = style.contains("Italic");
      boolean bold = style.contains("Bold");
      byte styleFlags;
      if (italic && bold) {
         styleFlags = 3;
      } else if (italic) {
         styleFlags = 2;
      } else if (bold) {
         styleFlags = 1;
      } else {
         styleFlags = 0;
      }

      // A typeface that already has the requested style is returned as is, so no new Typeface is
      // created.
      return typeface.getStyle() == styleFlags ? typeface : Typeface.create(typeface, styleFlags);
   }

   public Typeface b(Font font) {
      // The shared pair a is filled with family and style to form the lookup key.
      this.a.set(font.getFamily(), font.getStyle());
      Typeface typeface = (Typeface)this.b.get(this.a);
      if (typeface != null) {
         return typeface;
      } else {
         Typeface styled = this.e(this.a(font), font.getStyle());
         this.b.put(this.a, styled);
         return styled;
      }
   }

   public void d(FontAssetDelegate delegate) {
   }

   public void c(String extension) {
      // Affects only fonts loaded after the call; families already in c keep their cached
      // Typeface.
      this.e = extension;
   }
}
