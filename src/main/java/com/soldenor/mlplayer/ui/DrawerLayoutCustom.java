/*
 * A DrawerLayout that remembers the last disallow-intercept request and keeps exceptions from
 * dispatch from propagating. When more than one pointer is down while interception is disallowed,
 * it lifts the block for that single dispatch and then restores it.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class DrawerLayoutCustom extends DrawerLayout {

    public DrawerLayoutCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DrawerLayoutCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayoutCustom(Context context) {
        super(context);
    }

    /**
     * This mirrors the value last passed to requestDisallowInterceptTouchEvent, including requests
     * made by children.
     */
    private boolean disallowIntercept = false;

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        this.disallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Interception is re-enabled only around this dispatch, and setting it back to true
        // afterwards keeps the child's request for later events.
        if (ev.getPointerCount() > 1 && disallowIntercept) {
            requestDisallowInterceptTouchEvent(false);
            boolean handled = false;
            try {
                handled = super.dispatchTouchEvent(ev);
            } catch (Exception e) {
                e.printStackTrace();
            }
            requestDisallowInterceptTouchEvent(true);
            return handled;
        } else {
            try {
                return super.dispatchTouchEvent(ev);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
