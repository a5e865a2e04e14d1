/*
 * A RecyclerView that replays each touch event it receives on a linked RecyclerViewDispatch, so
 * two lists can move together. Before forwarding, it turns off the linked view's dispatch flag so
 * the same event does not come back, then turns the flag on again.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewDispatch extends RecyclerView {

    private RecyclerViewDispatch linkedRecyclerView = null;
    private boolean enableDispatch = true;

    public RecyclerViewDispatch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLinkRecycleView(RecyclerViewDispatch view) {
        linkedRecyclerView = view;
    }

    public ViewGroup getLinkRecycleView() {
        return linkedRecyclerView;
    }

    public void setEnableDispatch(boolean bEnable) {
        enableDispatch = bEnable;
    }

    public boolean getEnableDispatch() {
        return enableDispatch;
    }

    /**
     * Sets the flag before dispatching; the flag decides whether this view forwards the event
     * again.
     */
    public boolean dispatchLinkedTouchEvent(final MotionEvent ev, final boolean bEnable) {
        enableDispatch = bEnable;
        return dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 同步转发给关联列表，转发时关闭对方的回传以免循环
        if (this.linkedRecyclerView != null && this.enableDispatch) {
            // The same event is passed on unchanged, so the linked view reads its coordinates as
            // its own.
            this.linkedRecyclerView.dispatchLinkedTouchEvent(ev, false);
            this.linkedRecyclerView.setEnableDispatch(true);
        }

        return super.dispatchTouchEvent(ev);
    }
}
