/*
 * A ForegroundColorSpan whose protected constructor fixes the color value to 0.
 */
package com.soldenor.mlplayer.ui;

import android.text.style.ForegroundColorSpan;

public class MyForegroundColorSpan extends ForegroundColorSpan {
    protected MyForegroundColorSpan()
    {
        super(0);
    }
}
