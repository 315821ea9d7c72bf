/*
 * Turns a Lottie layer's static transform model into live keyframe animations and combines their
 * current values into one Matrix. The constructor creates an animation for each property the model
 * carries. The layer registers these through addAnimations, observes them through addListener and
 * advances them all with setProgress, after which getMatrix or getMatrixForRepeater reads the
 * values. setValueCallback overrides a property, creating a callback-driven animation when the
 * model had none. Both matrix methods reset and return the same Matrix instance.
 */
package app.transform;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.Collections;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.SplitDimensionPathKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.ValueCallbackKeyframeAnimation;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.value.LottieValueCallback;
import com.airbnb.lottie.value.Keyframe;
import com.airbnb.lottie.value.ScaleXY;
import com.airbnb.lottie.LottieProperty;

public class AnimatableTransform {

    /**
     * Any of these slots is null when the model lacks the property and no value callback has
     * created it.
     */
    private BaseKeyframeAnimation<PointF, PointF> anchor;
    private BaseKeyframeAnimation<?, PointF> position;
    private BaseKeyframeAnimation<ScaleXY, ScaleXY> scale;
    private FloatKeyframeAnimation skew;
    private FloatKeyframeAnimation skewAngle;
    private BaseKeyframeAnimation<Float, Float> rotation;
    private BaseKeyframeAnimation<Integer, Integer> opacity;
    private BaseKeyframeAnimation<Float, Float> startOpacity;
    private BaseKeyframeAnimation<Float, Float> endOpacity;

    /**
     * Shared result of both matrix methods; a caller that keeps the reference across calls will
     * see it rewritten.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Scratch entries and matrices for the skew block of getMatrix; they are allocated together
     * whenever skew is created, so they are non-null exactly when skew is.
     */
    private float[] skewValues;
    private Matrix skewMatrixX;
    private Matrix skewMatrixY;
    private Matrix skewMatrixZ;

    public AnimatableTransform(com.airbnb.lottie.model.animatable.AnimatableTransform transform) {
        anchor = transform.getAnchorPoint() == null ? null : transform.getAnchorPoint().createAnimation();
        position = transform.getPosition() == null ? null : transform.getPosition().createAnimation();
        scale = transform.getScale() == null ? null : transform.getScale().createAnimation();
        rotation = transform.getRotation() == null ? null : transform.getRotation().createAnimation();
        skew = transform.getSkew() == null ? null : (FloatKeyframeAnimation) transform.getSkew().createAnimation();
        // The skew buffers are allocated only when the data has a skew; otherwise they stay null
        // until a skew callback creates the skew animation.
        if (skew != null) {
            skewMatrixX = new Matrix();
            skewMatrixY = new Matrix();
            skewMatrixZ = new Matrix();
            skewValues = new float[9];
        } else {
            skewMatrixX = null;
            skewMatrixY = null;
            skewMatrixZ = null;
            skewValues = null;
        }
        skewAngle = transform.getSkewAngle() == null ? null : (FloatKeyframeAnimation) transform.getSkewAngle().createAnimation();
        if (transform.getOpacity() != null) {
            opacity = transform.getOpacity().createAnimation();
        }
        if (transform.getStartOpacity() != null) {
            startOpacity = transform.getStartOpacity().createAnimation();
        } else {
            startOpacity = null;
        }
        if (transform.getEndOpacity() != null) {
            endOpacity = transform.getEndOpacity().createAnimation();
        } else {
            endOpacity = null;
        }
    }

    /**
     * Every setValues call copies all nine entries, so the buffer is zeroed between matrices;
     * otherwise the skew-x entry written for the first matrix would leak into the second. This
     * needs skewValues allocated, which holds only when skew exists.
     */
    private void resetSkewValues() {
        for (int i = 0; i < 9; i++) {
            skewValues[i] = 0f;
        }
    }

    /**
     * Registers all nine slots with the layer in a fixed order, passing null slots as they are.
     */
    public void addAnimations(BaseLayer layer) {
        layer.addAnimation(opacity);
        layer.addAnimation(startOpacity);
        layer.addAnimation(endOpacity);
        layer.addAnimation(anchor);
        layer.addAnimation(position);
        layer.addAnimation(scale);
        layer.addAnimation(rotation);
        layer.addAnimation(skew);
        layer.addAnimation(skewAngle);
    }

    /**
     * Attaches the same listener to every slot present now; an animation created later by
     * setValueCallback is not covered unless this runs again.
     */
    public void addListener(BaseKeyframeAnimation.AnimationListener listener) {
        if (opacity != null) {
            opacity.addUpdateListener(listener);
        }
        if (startOpacity != null) {
            startOpacity.addUpdateListener(listener);
        }
        if (endOpacity != null) {
            endOpacity.addUpdateListener(listener);
        }
        if (anchor != null) {
            anchor.addUpdateListener(listener);
        }
        if (position != null) {
            position.addUpdateListener(listener);
        }
        if (scale != null) {
            scale.addUpdateListener(listener);
        }
        if (rotation != null) {
            rotation.addUpdateListener(listener);
        }
        if (skew != null) {
            skew.addUpdateListener(listener);
        }
        if (skewAngle != null) {
            skewAngle.addUpdateListener(listener);
        }
    }

    /**
     * Returns true when the property is one of the transform properties handled here, and false
     * otherwise. An existing slot just gets the callback, while a missing slot gets a
     * callback-driven animation seeded with a starting value, such as 0 for rotation or 100 for
     * opacity. Position X or Y is taken only when position splits into separate dimensions;
     * otherwise that property matches no later branch and the call returns false. The casts are
     * unchecked, so the callback's type must match the property, and new slots reach the layer
     * only through a later addAnimations call.
     */
    public boolean setValueCallback(Object property, final LottieValueCallback<?> listener) {
        if (property == LottieProperty.TRANSFORM_ANCHOR_POINT) {
            if (anchor == null) {
                anchor = new ValueCallbackKeyframeAnimation<PointF, PointF>((LottieValueCallback<PointF>) listener, new PointF());
            } else {
                anchor.setValueCallback((LottieValueCallback<PointF>) listener);
            }
        } else if (property == LottieProperty.TRANSFORM_POSITION) {
            if (position == null) {
                position = new ValueCallbackKeyframeAnimation((LottieValueCallback<PointF>) listener, new PointF());
            } else {
                position.setValueCallback((LottieValueCallback<PointF>) listener);
            }
        } else if (property == LottieProperty.TRANSFORM_POSITION_X
                && position instanceof SplitDimensionPathKeyframeAnimation) {
            ((SplitDimensionPathKeyframeAnimation) position).setXValueCallback((LottieValueCallback<Float>) listener);
        } else if (property == LottieProperty.TRANSFORM_POSITION_Y
                && position instanceof SplitDimensionPathKeyframeAnimation) {
            ((SplitDimensionPathKeyframeAnimation) position).setYValueCallback((LottieValueCallback<Float>) listener);
        } else if (property == LottieProperty.TRANSFORM_SCALE) {
            if (scale == null) {
                scale = new ValueCallbackKeyframeAnimation<ScaleXY, ScaleXY>((LottieValueCallback<ScaleXY>) listener, new ScaleXY());
            } else {
                scale.setValueCallback((LottieValueCallback<ScaleXY>) listener);
            }
        } else if (property == LottieProperty.TRANSFORM_ROTATION) {
            if (rotation == null) {
                rotation = new ValueCallbackKeyframeAnimation<Float, Float>((LottieValueCallback<Float>) listener, 0f);
            } else {
                rotation.setValueCallback((LottieValueCallback<Float>) listener);
            }
        } else if (property == LottieProperty.TRANSFORM_OPACITY) {
            if (opacity == null) {
                opacity = new ValueCallbackKeyframeAnimation<Integer, Integer>((LottieValueCallback<Integer>) listener, 100);
            } else {
                opacity.setValueCallback((LottieValueCallback<Integer>) listener);
            }
        } else if (property == LottieProperty.TRANSFORM_START_OPACITY) {
            if (startOpacity == null) {
                startOpacity = new ValueCallbackKeyframeAnimation<Float, Float>((LottieValueCallback<Float>) listener, 100f);
            } else {
                startOpacity.setValueCallback((LottieValueCallback<Float>) listener);
            }
        } else if (property == LottieProperty.TRANSFORM_END_OPACITY) {
            if (endOpacity == null) {
                endOpacity = new ValueCallbackKeyframeAnimation<Float, Float>((LottieValueCallback<Float>) listener, 100f);
            } else {
                endOpacity.setValueCallback((LottieValueCallback<Float>) listener);
            }
        } else if (property == LottieProperty.TRANSFORM_SKEW) {
            if (skew == null) {
                // A single keyframe at 0 gives the callback an animation to override. The buffers
                // are allocated with it because getMatrix uses them whenever skew is set.
                skew = new FloatKeyframeAnimation(Collections.<Keyframe<Float>>singletonList(new Keyframe<Float>(0f)));
                skewMatrixX = new Matrix();
                skewMatrixY = new Matrix();
                skewMatrixZ = new Matrix();
                skewValues = new float[9];
            }
            skew.setValueCallback((LottieValueCallback<Float>) listener);
        } else if (property == LottieProperty.TRANSFORM_SKEW_ANGLE) {
            if (skewAngle == null) {
                // Skew angle needs no buffers, since getMatrix reads it only inside the skew
                // block.
                skewAngle = new FloatKeyframeAnimation(Collections.<Keyframe<Float>>singletonList(new Keyframe<Float>(0f)));
            }
            skewAngle.setValueCallback((LottieValueCallback<Float>) listener);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Pre-multiplication applies the steps to a point in reverse order: minus anchor, scale, skew,
     * rotate, then plus position. With anchor (10,10), scale 2 and position (50,50), point (20,10)
     * becomes (10,0), then (20,0), then (70,50), so the anchor itself lands on the position.
     */
    public Matrix getMatrix() {
        matrix.reset();

        if (position != null) {
            PointF position = this.position.getValue();
            // Zero offsets are skipped because they leave the matrix unchanged; the same holds
            // below for zero rotation, unit scale and a zero anchor.
            if (position != null && (position.x != 0 || position.y != 0)) {
                matrix.preTranslate(position.x, position.y);
            }
        }

        if (rotation != null) {
            float rotation;
            // A callback-driven rotation is read through getValue; any other is read as a float
            // keyframe animation.
            if (this.rotation instanceof ValueCallbackKeyframeAnimation) {
                rotation = this.rotation.getValue();
            } else {
                rotation = ((FloatKeyframeAnimation) this.rotation).getFloatValue();
            }
            if (rotation != 0) {
                matrix.preRotate(rotation);
            }
        }

        if (skew != null) {
            // The first two values are the cosine and sine of 90 minus the skew angle in degrees.
            // With no skew angle they fall back to 0 and 1, the same as for an angle of 0. mX is
            // the shear factor, tan of skew, so 45 degrees gives 1.
            float angle = this.skewAngle == null ? 0 : (float) Math.cos(Math.toRadians(-this.skewAngle.getFloatValue() + 90));
            float aX = this.skewAngle == null ? 1 : (float) Math.sin(Math.toRadians(-this.skewAngle.getFloatValue() + 90));
            float mX = (float) Math.tan(Math.toRadians(skew.getFloatValue()));

            // Rotate into the skew direction, skew, then rotate back.
            resetSkewValues();
            // With no skew angle and skew 45, the three matrices map point (0,1) to (1,0), then
            // (1,1), then (-1,1), which is a horizontal shear x' = x - y. Setting the last entry
            // to 1 keeps each matrix affine.
            skewValues[Matrix.MSCALE_X] = angle;
            skewValues[Matrix.MSKEW_X] = aX;
            skewValues[Matrix.MSKEW_Y] = -aX;
            skewValues[Matrix.MSCALE_Y] = angle;
            skewValues[Matrix.MPERSP_2] = 1;
            skewMatrixX.setValues(skewValues);

            resetSkewValues();
            skewValues[Matrix.MSKEW_Y] = mX;
            skewValues[Matrix.MSCALE_X] = 1;
            skewValues[Matrix.MSCALE_Y] = 1;
            skewValues[Matrix.MPERSP_2] = 1;
            skewMatrixY.setValues(skewValues);

            resetSkewValues();
            skewValues[Matrix.MSCALE_X] = angle;
            skewValues[Matrix.MSKEW_Y] = aX;
            skewValues[Matrix.MSKEW_X] = -aX;
            skewValues[Matrix.MSCALE_Y] = angle;
            skewValues[Matrix.MPERSP_2] = 1;
            skewMatrixZ.setValues(skewValues);

            // skewMatrixY becomes Y·X and skewMatrixZ becomes Z·Y·X, so points meet X first. Both
            // are rebuilt from setValues on every call because these concatenations overwrite
            // them.
            skewMatrixY.preConcat(skewMatrixX);
            skewMatrixZ.preConcat(skewMatrixY);
            matrix.preConcat(skewMatrixZ);
        }

        if (scale != null) {
            ScaleXY scale = this.scale.getValue();
            if (!(scale.getScaleX() == 1f && scale.getScaleY() == 1f)) {
                matrix.preScale(scale.getScaleX(), scale.getScaleY());
            }
        }

        if (anchor != null) {
            PointF anchor = this.anchor.getValue();
            // Negating the anchor moves it to the origin, so scale, skew and rotation pivot around
            // it.
            if (anchor != null && (anchor.x != 0 || anchor.y != 0)) {
                matrix.preTranslate(-anchor.x, -anchor.y);
            }
        }
        return matrix;
    }

    /**
     * Builds the transform for a repeater copy scaled by amount: translation is multiplied, scale
     * is raised to the power amount, and rotation is multiplied around the anchor point. With
     * amount 2, position (10,0), scale 1.5 and rotation 30, the result translates by (20,0),
     * scales by 2.25 and rotates 60 degrees, while amount 0 gives the identity. Skew and the
     * anchor offset are not applied.
     */
    public Matrix getMatrixForRepeater(float amount) {
        PointF position = this.position == null ? null : this.position.getValue();
        ScaleXY scale = this.scale == null ? null : this.scale.getValue();

        matrix.reset();

        if (position != null) {
            matrix.preTranslate(position.x * amount, position.y * amount);
        }

        if (scale != null) {
            double amountForScale = amount;
            matrix.preScale((float) Math.pow(scale.getScaleX(), amountForScale), (float) Math.pow(scale.getScaleY(), amountForScale));
        }

        if (rotation != null) {
            float rotation = this.rotation.getValue();
            PointF anchor = this.anchor == null ? null : this.anchor.getValue();
            matrix.preRotate(rotation * amount, anchor == null ? 0 : anchor.x, anchor == null ? 0 : anchor.y);
        }

        return matrix;
    }

    /**
     * May return null when the model had no opacity and no callback created one.
     */
    public BaseKeyframeAnimation<?, Integer> getOpacity() {
        return opacity;
    }

    public BaseKeyframeAnimation<?, Float> getStartOpacity() {
        return startOpacity;
    }

    public BaseKeyframeAnimation<?, Float> getEndOpacity() {
        return endOpacity;
    }

    /**
     * Moves every present animation to the same progress, so matrix and opacity reads afterwards
     * reflect that point.
     */
    public void setProgress(float progress) {
        if (opacity != null) {
            opacity.setProgress(progress);
        }
        if (startOpacity != null) {
            startOpacity.setProgress(progress);
        }
        if (endOpacity != null) {
            endOpacity.setProgress(progress);
        }
        if (anchor != null) {
            anchor.setProgress(progress);
        }
        if (position != null) {
            position.setProgress(progress);
        }
        if (scale != null) {
            scale.setProgress(progress);
        }
        if (rotation != null) {
            rotation.setProgress(progress);
        }
        if (skew != null) {
            skew.setProgress(progress);
        }
        if (skewAngle != null) {
            skewAngle.setProgress(progress);
        }
    }
}
