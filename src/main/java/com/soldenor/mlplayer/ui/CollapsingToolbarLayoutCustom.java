/*
 * A CollapsingToolbarLayout whose touch handling can be switched off, and which decides for each
 * gesture whether its parent may intercept. On ACTION_DOWN it records the touch point. On each
 * ACTION_MOVE, a mostly horizontal step of at least the paging touch slop stops the parent from
 * intercepting, and any other step hands the gesture back. setRequestParentDisallow instead blocks
 * the parent for the whole gesture.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.core.view.ViewConfigurationCompat;

import com.google.android.material.appbar.CollapsingToolbarLayout;

/**
 * 支持拦截事件透传的CollapsingToolbarLayout组件
 */
public class CollapsingToolbarLayoutCustom extends CollapsingToolbarLayout {

    private final int touchSlop;
    private            float lastX, lastY; //触点坐标。
    private float deltaX, deltaY; //分别表示 x,y轴移动的偏移量。
    private boolean swipable = true;
    private boolean disallowParent=false;

    public CollapsingToolbarLayoutCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The paging slop, scaled by ViewConfiguration for the device, is the smallest horizontal
        // step that counts as a swipe.
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(getContext()));
    }

    public void setRequestParentDisallow(boolean disallow){
        disallowParent = disallow;
    }

    public void setSwipable(boolean swipable) {
        this.swipable = swipable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipable) {
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When swiping is off, this view neither intercepts nor handles touches, so they go on to
        // its children or back to its parent.
        if (!swipable){
            return false;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                deltaX = 0;
                deltaY = 0;
                lastX = ev.getX();
                lastY = ev.getY();
                if (disallowParent){
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                float x = ev.getX();
                float y = ev.getY();
                // The deltas are measured between consecutive move events, not from the down
                // point. For example, 12 px right and 3 px down with a slop of 10 counts as
                // horizontal.
                deltaX = Math.abs(x - lastX);
                deltaY = Math.abs(y - lastY);
                lastX = x;
                lastY = y;
                if (disallowParent){
                    getParent().requestDisallowInterceptTouchEvent(true);
                }else{
                    if ((deltaX > deltaY) && deltaX >= touchSlop) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } else {
                        getParent().requestDisallowInterceptTouchEvent(false);
                        return false;
                    }
                }

                break;
        }

        // Any exception thrown by the base interception is swallowed, and the event is then
        // treated as not intercepted.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {}
        return false;
    }
}
