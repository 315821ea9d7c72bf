/*
 * Turns a scale-type name from style data into an ImageView.ScaleType, falling back to
 * CENTER_CROP.
 */
package app.image;

import android.widget.ImageView;

import util.StringUtils;

public abstract class ImageCropParser
{
  public static ImageView.ScaleType parseScaleType(String paramString)
  {
    if (StringUtils.isNullOrEmpty(paramString)) {
      return ImageView.ScaleType.CENTER_CROP;
    }
    int i;
    switch (paramString)
    {
    case "fit_center": 
      i = 3;
      break;
    case "fit_end": 
      i = 5;
      break;
    case "center_inside": 
      i = 2;
      break;
    case "fit_start": 
      i = 4;
      break;
    case "center_crop": 
      i = 1;
      break;
    default: 
      i = -1;
      break;
    }
    // Names map first to a code, then the code to a ScaleType. "center_crop" (1), any unknown name
    // (-1) and null or empty input all end at CENTER_CROP. Matching is exact and case-sensitive,
    // so "Fit_Center" also gives CENTER_CROP.
    if (i != 2)
    {
      if (i != 3)
      {
        if (i != 4)
        {
          if (i != 5) {
            return ImageView.ScaleType.CENTER_CROP;
          }
          return ImageView.ScaleType.FIT_END;
        }
        return ImageView.ScaleType.FIT_START;
      }
      return ImageView.ScaleType.FIT_CENTER;
    }
    return ImageView.ScaleType.CENTER_INSIDE;
  }
}
