/*
 * Callback for horizontal flings, plus a shared detector that the custom layouts feed touch events
 * into and that reports left or right.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 横向快速滑动：1 向左，2 向右
 */
public interface OnFlingListener {
    int FLING_LEFT = 1;
    int FLING_RIGHT = 2;

    void OnFling(int fling);

    /**
     * 供 LinearLayoutCustom、FrameLayoutCustom、RelativeLayoutCustom 识别横向滑动
     */
    class Detector extends GestureDetector.SimpleOnGestureListener {
        private static final int MIN_DISTANCE = 100;

        private final GestureDetector mDetector;
        public OnFlingListener listener;

        public Detector(Context context) {
            mDetector = new GestureDetector(context, this);
        }

        public void onTouchEvent(MotionEvent event) {
            // Without a listener, events are not passed to the GestureDetector at all.
            if (listener != null) {
                mDetector.onTouchEvent(event);
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // GestureDetector may pass a null starting event, in which case no fling is reported.
            if (e1 == null || listener == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // Needs at least 100 px of horizontal travel and at least twice the vertical travel:
            // dx -150, dy 50 gives FLING_LEFT; dx 120, dy 70 is rejected because 120 < 140.
            if (Math.abs(dx) < MIN_DISTANCE || Math.abs(dx) < 2 * Math.abs(dy)) {
                return false;
            }
            listener.OnFling(dx > 0 ? FLING_RIGHT : FLING_LEFT);
            return true;
        }
    }
}
