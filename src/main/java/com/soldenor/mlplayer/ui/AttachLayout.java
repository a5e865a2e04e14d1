/*
 * A LinearLayout the user drags within its parent; on release it snaps to the left or right edge
 * and reports the side through Callback.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 录音悬浮条：可拖动，松手后贴到左边或右边，并告知贴在哪边（touch 为 true 时贴右边）
 */
public class AttachLayout extends LinearLayout {

    public interface Callback {
        /**
         * Receives true when the bar snapped to the right edge and false for the left.
         */
        void touch(boolean touch);
    }

    private Callback mCallback;
    private float mLastRawX;
    private float mLastRawY;

    public AttachLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View parent = (View) getParent();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are kept because the view itself moves under the finger,
                // which would shift view-local coordinates.
                mLastRawX = event.getRawX();
                mLastRawY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float x = getX() + event.getRawX() - mLastRawX;
                float y = getY() + event.getRawY() - mLastRawY;
                // Clamped inside the parent: with a parent width of 1080 and a view width of 200,
                // x stays within 0 to 880.
                setX(Math.max(0, Math.min(x, parent.getWidth() - getWidth())));
                setY(Math.max(0, Math.min(y, parent.getHeight() - getHeight())));
                mLastRawX = event.getRawX();
                mLastRawY = event.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The side is chosen by the view's centre: a centre of 600 in a 1080-wide parent
                // exceeds 540, so the bar snaps to x 880.
                boolean right = getX() + getWidth() / 2f > parent.getWidth() / 2f;
                setX(right ? parent.getWidth() - getWidth() : 0);
                if (mCallback != null) {
                    mCallback.touch(right);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
