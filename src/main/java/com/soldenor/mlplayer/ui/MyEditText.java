/*
 * An EditText that keeps the caret at the end of its text and ignores a touch-down that comes
 * within 500 ms of the previous one.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class MyEditText extends AppCompatEditText {
    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        this.setSelection(getText().length()); // 光标始终位于末尾
    }

    private long lastClickTime = 0; // 上次点击的时间
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is filtered; later events of the same gesture still reach super.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long currentTime = System.currentTimeMillis();
            // The timestamp is updated even for ignored taps. Taps at 0, 300 and 900 ms let
            // through the first and the last, and steady taps under 500 ms apart are all ignored
            // after the first.
            if (currentTime - lastClickTime < 500) { // 间隔小于500ms
                // 屏蔽后续事件，连续点击无效
                lastClickTime = currentTime;
                return true;
            }
            lastClickTime = currentTime;
        }
        return super.onTouchEvent(event);
    }
}
