/*
 * Detects a double press on the layout by counting touch-down events and comparing the times of
 * the first and second press, then calls the registered listener when the second press is
 * released. Every event is still passed to the superclass afterwards, so the layout's normal touch
 * handling keeps running.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class RelativeLayoutCustomDoubleClick extends RelativeLayout {

    private long firstClickTime = 0;
    private long secondClickTime = 0;
    /**
     * Presses counted in the current attempt. It stays between 0 and 2 as long as each down is
     * followed by an up, because the up after a second press always resets it to 0 or 1.
     */
    private int clickCount = 0;
    private OnDoubleClickListener listener;

    public interface OnDoubleClickListener { void onDoubleClick(View view); }

    public RelativeLayoutCustomDoubleClick(Context context) {
        super(context);
    }

    public RelativeLayoutCustomDoubleClick(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomDoubleClickListener(OnDoubleClickListener click) {
        listener = click;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clickCount++;
                if (clickCount == 1) {
                    firstClickTime = System.currentTimeMillis();
                } else if (clickCount == 2) {
                    secondClickTime = System.currentTimeMillis();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only the release after a second press is judged, and the gap is measured between
                // the two presses, not to the release. Presses at 1000 ms and 1600 ms give 600, so
                // the listener fires. Presses at 1000 and 2200 give 1200, so the second press
                // becomes the new first.
                if (clickCount == 2) {
                    long duration = secondClickTime - firstClickTime;
                    if (duration < 1000) {
                        if (listener != null) listener.onDoubleClick(this);
                        clickCount = 0;
                        firstClickTime = 0;
                    } else {
                        // too slow: treat the second press as a new first press
                        firstClickTime = secondClickTime;
                        clickCount = 1;
                    }
                }
                // Cleared after every release, so a later second press always records a fresh
                // time.
                secondClickTime = 0;
        }
        // Release events only reach this method if the view consumed the down event, which the
        // superclass does when the layout is clickable.
        return super.onTouchEvent(event);
    }

}
