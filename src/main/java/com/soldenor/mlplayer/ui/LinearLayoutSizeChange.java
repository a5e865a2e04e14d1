/*
 * Reports keyboard show or hide by watching its own height. After the first layout, a shrink
 * counts as the keyboard appearing and a growth as it leaving, and the result is posted to the
 * registered listener.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutSizeChange extends LinearLayout {

    public static int KEYBOARD_SHOW = 1;
    public static int KEYBOARD_HIDE = 2;
    private KeyBoardStateListener keyBoardListener = null;

    public interface KeyBoardStateListener {
        public void onStateChanged(int state);
    }

    public LinearLayoutSizeChange(Context context) {
        super(context);
    }

    public LinearLayoutSizeChange(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LinearLayoutSizeChange(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);

        // The first size assignment has an old size of 0 and is not reported.
        if (0 == ow || 0 == oh) {
            return;
        }

        // A change in width alone leaves the state at 0, and that 0 is still delivered to the
        // listener.
        int state = 0;
        if (h < oh) {
            state = KEYBOARD_SHOW;
        } else if (h > oh) {
            state = KEYBOARD_HIDE;
        }

        final int final_state = state;
        // Posting defers the callback until after the current layout pass. The listener is read
        // when the runnable runs, so a listener that is null at that moment gets nothing.
        post(new Runnable() {
            @Override
            public void run() {
                if (null != keyBoardListener) {
                    keyBoardListener.onStateChanged(final_state);
                }
            }
        });
    }

    public void setKeyBordStateListener(KeyBoardStateListener listener) {
        keyBoardListener = listener;
    }
}
