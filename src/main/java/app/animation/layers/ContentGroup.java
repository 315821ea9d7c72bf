package app.animation.layers;

import java.util.ArrayList;
import java.util.List;

import app.layer.AnimationHost;
import app.model.ShapeGroupData;
import app.transform.BaseKeyframeAnimation;

/**
 * Groups three animations (start, end, offset) under one listener. Any change in them is
 * re-broadcast to every registered listener.
 */
public class ContentGroup implements ContentListener, BaseKeyframeAnimation.UpdateListener {
    private final String name;
    private final boolean hidden;
    private final ShapeGroupData.MergeMode mergeMode;

    private final app.transform.BaseKeyframeAnimation endAnimation;
    private final app.transform.BaseKeyframeAnimation startAnimation;
    private final BaseKeyframeAnimation offsetAnimation;

    private final List listeners = new ArrayList<>();

    public ContentGroup(AnimationHost animationHost, ShapeGroupData shapeGroup) {
        name = shapeGroup.getName();
        hidden = shapeGroup.isHidden();

        mergeMode = shapeGroup.getMergeMode();

        // Each animation is both added to the host, so it advances with the layer, and observed
        // here, so changes are forwarded.
        endAnimation = shapeGroup.getEnd().createAnimation();
        offsetAnimation = shapeGroup.getOffset().createAnimation();
        startAnimation = shapeGroup.getStart().createAnimation();

        animationHost.addAnimation(endAnimation);
        animationHost.addAnimation(offsetAnimation);
        animationHost.addAnimation(startAnimation);

        endAnimation.addUpdateListener(this);
        offsetAnimation.addUpdateListener(this);
        startAnimation.addUpdateListener(this);
    }

    @Override
    public void onValueChanged() {
        // Index loop in registration order. Listeners are never removed, so adding the same one
        // twice makes it fire twice.
        for(int i = 0; i < listeners.size(); i ++) {
            ((BaseKeyframeAnimation.UpdateListener)listeners.get(i)).onValueChanged();
        }
    }

    @Override
    public void setContents(List contentsBefore, List contentsAfter) {
        // Do nothing
    }

    void addListener(BaseKeyframeAnimation.UpdateListener listener) {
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

    ShapeGroupData.MergeMode getMergeMode() {
        return mergeMode;
    }

    public boolean isHidden() {
        return hidden;
    }
}
