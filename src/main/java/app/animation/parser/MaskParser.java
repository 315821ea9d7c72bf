package app.animation.parser;

import java.io.IOException;

import com.airbnb.lottie.model.animatable.AnimatableIntegerValue;
import com.airbnb.lottie.model.animatable.AnimatableShapeValue;
import com.airbnb.lottie.model.content.Mask;
import com.airbnb.lottie.parser.moshi.JsonReader;
import com.airbnb.lottie.utils.Logger;
import com.airbnb.lottie.LottieComposition;

abstract class MaskParser {

    static Mask parseMask(JsonReader reader, LottieComposition cachedResource) throws IOException {
        // Any field missing from the JSON keeps these defaults: no mode, no path, no opacity, and
        // not inverted.
        Mask.MaskMode mode = null;

        AnimatableShapeValue maskPath = null;
        AnimatableIntegerValue opacity = null;
        boolean inverted = false;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            switch (name) {
                case "mode":
                    String modeName = reader.nextString();
                    switch (modeName) {
                        case "s":
                            mode = Mask.MaskMode.MASK_MODE_SUBTRACT;
                            break;
                        case "i":
                            // Intersect keeps its own mode; the only extra step is a warning
                            // recorded on the composition.
                            cachedResource.addWarning("Animation contains intersect masks. They are not supported but will be treated like add masks.");
                            mode = Mask.MaskMode.MASK_MODE_INTERSECT;
                            break;
                        case "a":
                            mode = Mask.MaskMode.MASK_MODE_ADD;
                            break;
                        case "n":
                            mode = Mask.MaskMode.MASK_MODE_NONE;
                            break;
                        // An unrecognised letter is only logged, not recorded on the composition.
                        // It falls back to add, so an unknown mode does not stop parsing.
                        default:
                            Logger.warning("Unknown mask mode " + modeName + ". Defaulting to Add.");
                            mode = Mask.MaskMode.MASK_MODE_ADD;
                    }
                    break;
                case "pt": {
                    maskPath = com.airbnb.lottie.parser.AnimatableValueParser.parseShapeData(reader, cachedResource);
                }
                break;
                case "o": {
                    opacity = com.airbnb.lottie.parser.AnimatableValueParser.parseInteger(reader, cachedResource);
                }
                break;
                case "inv": {
                    inverted = reader.nextBoolean();
                }
                break;
                default:
                    // For an unknown key, its whole value is skipped so the reader stays
                    // positioned on the next name.
                    reader.skipValue();
            }
        }
        reader.endObject();

        return new Mask(mode, maskPath, opacity, inverted);
    }
}
