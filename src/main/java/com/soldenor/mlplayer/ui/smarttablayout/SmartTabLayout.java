/*
 * A HorizontalScrollView subclass that only adds the constructor used when inflating from layout
 * XML.
 */
package com.soldenor.mlplayer.ui.smarttablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 标题栏中的标签条（设置了标题时隐藏）
 */
public class SmartTabLayout extends HorizontalScrollView {

    public SmartTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
