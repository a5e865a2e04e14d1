/*
 * A CircularProgressDrawable that invalidates the given parent view when redrawn and maps its own
 * two size constants onto the library's styles.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.view.View;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

/**
 * 加载中的圆形进度动画
 */
public class MaterialProgressDrawable extends CircularProgressDrawable {

    public static final int LARGE = 0;
    public static final int DEFAULT = 1;

    public MaterialProgressDrawable(Context context, View parent) {
        super(context);
        setCallback(parent);
    }

    /**
     * @param size LARGE 或 DEFAULT
     */
    public void updateSizes(int size) {
        // Any value other than LARGE selects the default style.
        setStyle(size == LARGE ? CircularProgressDrawable.LARGE : CircularProgressDrawable.DEFAULT);
    }
}
