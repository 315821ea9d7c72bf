/*
 * Draws a shape stroke whose color comes from an animation, with an optional color filter that can
 * be swapped in at runtime. The constructor passes the stroke's cap, join, miter limit, opacity,
 * width and dash settings to BaseStrokeContent. It then creates the color animation, listens to it
 * and registers it with the owning layer. Before each stroke is drawn, draw copies the current
 * color and filter onto the inherited paint. addValueCallback routes color overrides to the
 * existing animation and replaces the filter animation.
 */
package app.animation.layers;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.animation.content.BaseStrokeContent;
import com.airbnb.lottie.model.content.ShapeStroke;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.ColorKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.ValueCallbackKeyframeAnimation;
import com.airbnb.lottie.value.LottieValueCallback;

public class ColorLayer extends BaseStrokeContent {
    private final String name;
    private final boolean hidden;
    private final BaseLayer layer;
    private final BaseKeyframeAnimation colorAnimation;
    private BaseKeyframeAnimation colorFilterAnimation;
    public ColorLayer(
            LottieDrawable lottieDrawable,
            BaseLayer layer,
            ShapeStroke styleData
    ) {
        super(lottieDrawable, layer, styleData.getCapType().toPaintCap(), styleData.getJoinType().toPaintJoin(),
                styleData.getMiterLimit(), styleData.getOpacity(),
                styleData.getWidth(), styleData.getLineDashPattern(), styleData.getDashOffset());

        this.layer = layer;
        this.name = styleData.getName();
        this.hidden = styleData.isHidden();

        // Registering with the layer lets the layer advance this animation's progress, and
        // listening lets this content hear each value change.
        colorAnimation = styleData.getColor().createAnimation();
        colorAnimation.addUpdateListener(this);
        layer.addAnimation(colorAnimation);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void draw(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
        // A hidden stroke skips the superclass draw as well, so nothing of it is painted.
        if (hidden) {
            return;
        }
        // The color is read at the animation's current progress on every draw, so the superclass
        // strokes with the latest frame's color.
        paint.setColor(((ColorKeyframeAnimation)colorAnimation).getIntValue());

        if (colorFilterAnimation != null) {
            paint.setColorFilter((ColorFilter) colorFilterAnimation.getValue());
        }

        super.draw(canvas, parentMatrix, parentAlpha);
    }

    @Override
    public void addValueCallback(Object property, LottieValueCallback callback) {
        // The superclass handles the shared stroke properties first, and only the color cases are
        // handled here.
        super.addValueCallback(property, callback);
        if (property == LottieProperty.COLOR) {
            colorAnimation.setValueCallback(callback);
        } else if (property == LottieProperty.COLOR_FILTER) {
            // The previous filter animation is detached from the layer before it is replaced, so
            // the layer stops updating an animation nothing reads.
            if (colorFilterAnimation != null) {
                layer.removeAnimation(colorFilterAnimation);
            }

            // A null callback removes the filter animation, and a non-null one gets a new
            // animation wired up like the color one.
            if (callback == null) {
                colorFilterAnimation = null;
            } else {
                colorFilterAnimation =
                        new ValueCallbackKeyframeAnimation(callback);
                colorFilterAnimation.addUpdateListener(this);
                layer.addAnimation(colorFilterAnimation);
            }
        }
    }
}
