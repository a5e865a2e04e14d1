/*
 * Resizes the content view's first child to the visible window height when a soft keyboard covers
 * a large part of the screen; a global layout listener, added and removed by the caller, drives
 * the check.
 */
package com.soldenor.mlplayer.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 全屏（透明状态栏）时软键盘弹出不会缩小页面：按可见区域调整内容高度
 */
public class WorkAroundSoftwareKeyUtils {

    private final View mChildOfContent;
    private int mUsableHeightPrevious;
    private final ViewTreeObserver.OnGlobalLayoutListener mListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            possiblyResizeChildOfContent();
        }
    };

    public WorkAroundSoftwareKeyUtils(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Must be constructed after setContentView; if there is no child yet, the content frame
        // itself is resized.
        mChildOfContent = content.getChildCount() > 0 ? content.getChildAt(0) : content;
    }

    public void addOnGlobalLayoutListener() {
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(mListener);
    }

    public void reMoveOnGlobalLayoutListener() {
        mChildOfContent.getViewTreeObserver().removeOnGlobalLayoutListener(mListener);
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        int usableHeight = r.bottom;
        // Skipping unchanged heights stops the requestLayout below from retriggering the resize on
        // every layout pass.
        if (usableHeight == mUsableHeightPrevious || usableHeight <= 0) {
            return;
        }
        int fullHeight = mChildOfContent.getRootView().getHeight();
        ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
        // 键盘占去超过四分之一屏时按可见高度，否则恢复
        params.height = fullHeight - usableHeight > fullHeight / 4 ? usableHeight : ViewGroup.LayoutParams.MATCH_PARENT;
        mChildOfContent.requestLayout();
        mUsableHeightPrevious = usableHeight;
    }
}
