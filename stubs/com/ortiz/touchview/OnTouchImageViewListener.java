// Stand-in for com.ortiz.touchview.OnTouchImageViewListener (TouchImageView, not served): hears each
// touch that moves or zooms the image.
package com.ortiz.touchview;

public interface OnTouchImageViewListener {

    void onMove();
}
