/*
 * A RelativeLayout that passes every touch event to an OnFlingListener.Detector before normal
 * dispatch, reporting horizontal flings to the listener that was set.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 可识别横向滑动的 RelativeLayout（详情页用 id flingcontainer 右滑关闭）
 */
public class RelativeLayoutCustom extends RelativeLayout {

    private final OnFlingListener.Detector mFling;

    public RelativeLayoutCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFling = new OnFlingListener.Detector(context);
    }

    public void setOnFlingListener(OnFlingListener listener) {
        mFling.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Called ahead of the children and without consuming the event, so a fling is seen even
        // when a child takes the touch.
        mFling.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
