/*
 * Tap target that fires a jump only on a double tap: a second tap within 300 ms of the previous
 * one calls performJump. performJump flashes the container to full opacity, schedules its
 * fade-out, and notifies the jump listener. Every touch event is also passed to the view two
 * levels up. setForward picks the icon and its alignment, and setJumpAmountSeconds sets the
 * pluralised label.
 */
package com.belsatro.sdk.activity.video.exo;

import com.belsatro.sdk.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources2.ResourceIds;

public class ExoPlayerJumpView extends FrameLayout {

    private View.OnClickListener jumpClickListener;

    private View container;
    private LinearLayout iconContainer;
    private ImageView icon;
    private TextView label;

    public ExoPlayerJumpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Time of the previous tap in milliseconds; it starts at 0, so a first tap is far more than
     * 300 ms later and never jumps.
     */
    private long lastClickTime;

    private final View.OnClickListener tapListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            long clickTime = System.currentTimeMillis();
            // Example: taps at 1000 and 1250 differ by 250 and jump. A third tap at 1400 differs
            // by 150 from the updated lastClickTime and jumps again.
            if((clickTime - lastClickTime) <= 300){
                performJump();
            }
            lastClickTime = clickTime;
        }
    };

    private final Runnable fadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            container.animate().alpha(0).setDuration(200).start();
        }
    };

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.videoplayer_controls_jump_view, this, true);
        container = findViewById(R.id.container);
        iconContainer = findViewById(R.id.icon_container);
        icon = findViewById(R.id.icon);
        label = findViewById(R.id.label);
        setFocusable(true);
        setClickable(true);
        setClipChildren(false);
        setOnClickListener(tapListener);
    }

    /**
     * The pending fade-out is removed first so that rapid jumps restart the cycle: a 200 ms
     * fade-in, then a fade-out posted 200 ms later, when the fade-in ends.
     */
    protected void performJump() {
        removeCallbacks(fadeOutRunnable);
        container.animate().alpha(1).setDuration(200).start();
        postDelayed(fadeOutRunnable, 200);

        if(jumpClickListener != null) {
            jumpClickListener.onClick(this);
        }
    }

    public ExoPlayerJumpView setOnJumpClickListener(View.OnClickListener onJumpClickListener){
        jumpClickListener = onJumpClickListener;
        return this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Feeds each event to the view two levels up as well, then handles it normally so the
        // click listener still sees the taps.
        View parent = (View) getParent().getParent();
        parent.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public void setForward(boolean isForward){
        // FrameLayout parameters; the forward icon is aligned to the start edge and the back icon
        // to the end edge.
        LayoutParams params = (LayoutParams) iconContainer.getLayoutParams();
        if(isForward){
            icon.setImageResource(R.drawable.controls_jump_forward);
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        }else{
            icon.setImageResource(R.drawable.controls_jump_back);
            params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        }
        iconContainer.setLayoutParams(params);
    }

    public void setJumpAmountSeconds(int seconds){
        // The count selects the plural form and is also formatted into the text.
        label.setText(getResources().getQuantityString(R.plurals.seconds, seconds, seconds));
    }
}
