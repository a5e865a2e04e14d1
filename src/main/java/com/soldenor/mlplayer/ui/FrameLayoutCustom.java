/*
 * A FrameLayout that passes every touch event to an OnFlingListener.Detector before normal
 * dispatch, so horizontal flings reach the listener that was set.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 可识别横向滑动的 FrameLayout（详情页用 id flingcontainer 右滑关闭）
 */
public class FrameLayoutCustom extends FrameLayout {

    private final OnFlingListener.Detector mFling;

    public FrameLayoutCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFling = new OnFlingListener.Detector(context);
    }

    public void setOnFlingListener(OnFlingListener listener) {
        mFling.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Fed before children see the event and without consuming it, so flings register even when
        // a child handles the touch.
        mFling.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
