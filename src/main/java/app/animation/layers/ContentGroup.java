/*
 * Holds a trim path's start, end and offset animations together with its merge mode and hidden
 * flag. The constructor creates all three animations, registers them with the host layer so it
 * drives their progress, and listens to each of them. Any change in one of them is fanned out
 * through onValueChanged to every listener added with addListener. Callers read the animations
 * through the getters to compute the trimmed segment.
 */
package app.animation.layers;

import java.util.ArrayList;
import java.util.List;

import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.content.ShapeTrimPath;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;

public class ContentGroup implements Content, BaseKeyframeAnimation.AnimationListener {
    private final String name;
    private final boolean hidden;
    private final ShapeTrimPath.Type mergeMode;

    private final BaseKeyframeAnimation endAnimation;
    private final BaseKeyframeAnimation startAnimation;
    private final BaseKeyframeAnimation offsetAnimation;

    /**
     * Listeners are kept in the order they were added, and duplicates are not filtered out.
     */
    private final List listeners = new ArrayList<>();

    public ContentGroup(BaseLayer animationHost, ShapeTrimPath shapeGroup) {
        name = shapeGroup.getName();
        hidden = shapeGroup.isHidden();

        mergeMode = shapeGroup.getType();

        endAnimation = shapeGroup.getEnd().createAnimation();
        offsetAnimation = shapeGroup.getOffset().createAnimation();
        startAnimation = shapeGroup.getStart().createAnimation();

        // The host layer owns these animations' progress, so each must be added here or its value
        // never moves.
        animationHost.addAnimation(endAnimation);
        animationHost.addAnimation(offsetAnimation);
        animationHost.addAnimation(startAnimation);

        endAnimation.addUpdateListener(this);
        offsetAnimation.addUpdateListener(this);
        startAnimation.addUpdateListener(this);
    }

    @Override
    public void onValueChanged() {
        // An index loop notifies the listeners in the order they were added.
        for(int i = 0; i < listeners.size(); i ++) {
            ((BaseKeyframeAnimation.AnimationListener)listeners.get(i)).onValueChanged();
        }
    }

    /**
     * A trim group has no contents of its own to link with its neighbours.
     */
    @Override
    public void setContents(List contentsBefore, List contentsAfter) {
        // Do nothing
    }

    void addListener(BaseKeyframeAnimation.AnimationListener listener) {
        listeners.add(listener);
    }

    public BaseKeyframeAnimation getOffsetAnimation() {
        return offsetAnimation;
    }

    public BaseKeyframeAnimation getStartAnimation() {
        return startAnimation;
    }

    public BaseKeyframeAnimation getEndAnimation() {
        return endAnimation;
    }

    ShapeTrimPath.Type getMergeMode() {
        return mergeMode;
    }

    public boolean isHidden() {
        return hidden;
    }
}
