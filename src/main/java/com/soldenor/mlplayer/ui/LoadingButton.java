/*
 * A Button whose handler rewrites the label as the stored original text followed by one, two or
 * three dots, picked by the message code. Messages run on the looper of the thread that built the
 * button. The handler holds the button only through a weak reference.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Button加载中动画，文字后依次追加省略点
 */
public class LoadingButton extends Button {

    private CharSequence originalText = null;
    private Timer timer = null;
    private TimerTask timerTask = null;
    /**
     * Created during construction, so the no-argument Handler binds to the constructing thread's
     * looper.
     */
    private LoadingHandler handler = new LoadingHandler(this);

    public LoadingButton(Context context) {
        super(context);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
    }

    static public class LoadingHandler extends Handler {
        /**
         * The weak reference keeps the handler and its queued messages from holding the button
         * alive.
         */
        WeakReference<LoadingButton> buttonRef = null;

        public LoadingHandler(LoadingButton button) {
            buttonRef = new WeakReference<LoadingButton>(button);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each message starts again from originalText, so dots never pile up. For example,
            // what 2 on text Load shows Load.., and any code outside 1 to 3 shows the bare text.
            String text = buttonRef.get().originalText.toString();
            switch (msg.what) {
                case 1:// 1个点
                    text += ".";
                    break;
                case 2:// 2个点
                    text += "..";
                    break;
                case 3:// 3个点
                    text += "...";
                    break;
                default:
                    break;
            }
            buttonRef.get().setText(text);
        }
    }
}
