package app.image;

import app.callbacks.ImageModifier;

import util.StringUtils;

public abstract class ImageStyleHelper
{
  // Known modifier names are recognised, but no modifier is returned for any of them.
  public static ImageModifier parseModifier(String paramString)
  {
    if (StringUtils.isNullOrEmpty(paramString)) {
      return null;
    }
    // The hash check returns null early for any name whose hash matches neither known modifier.
    int j = paramString.hashCode();
    String str;
    if (j != -1943090247)
    {
      if (j != -1509432986) {
        return null;
      }
      str = "circle_modifier";
    }
    else
    {
      str = "square_modifier";
    }
    paramString.equals(str);
    return null;
  }
}
