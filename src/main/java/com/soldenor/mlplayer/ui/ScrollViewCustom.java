/*
 * Forwards every scroll position change to a single optional listener, after the superclass has
 * handled it. Setting a listener replaces the previous one, and null stops the callbacks.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewCustom extends ScrollView {

    private OnScrollListener scrollListener;

    public interface OnScrollListener {
        //滑动时回调函数
        void onScroll(ScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    public ScrollViewCustom(Context context) {
        super(context);
    }

    public ScrollViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);

        // The listener receives the new and previous offsets in pixels. A 40 px downward scroll
        // from 80 arrives as y 120 and oldy 80.
        if(scrollListener!=null)
            scrollListener.onScroll(this, x, y, oldx, oldy);
    }

    public void setOnScrollChangedListener(OnScrollListener listener){
        scrollListener = listener;
    }
}
