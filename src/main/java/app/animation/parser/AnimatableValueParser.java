package app.animation.parser;

import java.io.EOFException;

import json.JsonReader;
import support.ValueFactories;
import value.AnimatableValue;
import resource.CachedResource;
import transform.AnimatableValueTransform;

abstract class AnimatableValueParser {

    /**
     * The token is peeked before parsing starts, because the keyframe parser consumes it. Values
     * use the float factory.
     */
    static AnimatableValueTransform parseAnimatableValue(JsonReader reader, CachedResource cachedResource) throws EOFException {
        boolean isObject = reader.peek() == JsonReader.JsonToken.BEGIN_OBJECT;
        final AnimatableValue valueAnimation = KeyframeListParser.parse(reader,
                cachedResource,
                ValueFactories.floatValueFactory(),
                KeyframeJsonNames.NAMES,
                isObject,
                false
        );
        return new AnimatableValueTransform(cachedResource, valueAnimation);
    }
}
