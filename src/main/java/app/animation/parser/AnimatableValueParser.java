/*
 * Reads one float animation from a Lottie JSON stream. It checks whether the next value is an
 * object, parses the keyframes with the float parser, and wraps them with the composition as an
 * animatable float value.
 */
package app.animation.parser;

import java.io.IOException;

import com.airbnb.lottie.parser.moshi.JsonReader;
import com.airbnb.lottie.parser.FloatParser;
import com.airbnb.lottie.model.animatable.AnimatableValue;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.animatable.AnimatableFloatValue;

abstract class AnimatableValueParser {

    static AnimatableFloatValue parseAnimatableValue(JsonReader reader, LottieComposition cachedResource) throws IOException {
        // The peek does not consume the token, so the keyframe parser still starts at the value.
        boolean isObject = reader.peek() == JsonReader.Token.BEGIN_OBJECT;
        final AnimatableValue valueAnimation = com.airbnb.lottie.parser.KeyframesParser.parse(reader,
                cachedResource,
                FloatParser.INSTANCE,
                com.airbnb.lottie.parser.KeyframeParser.NAMES,
                isObject,
                false
        );
        return new AnimatableFloatValue(cachedResource, valueAnimation);
    }
}
