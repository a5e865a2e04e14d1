/*
 * An ImageView that passes itself to RoundCornerHelper.apply in every constructor, so creating it
 * in code or from XML goes through the same setup.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.soldenor.mlplayer.RoundCornerHelper;

public class ImageViewRoundRect extends ImageView {
    public ImageViewRoundRect(Context context) {
        super(context);
        RoundCornerHelper.apply(this);
    }

    public ImageViewRoundRect(Context context, AttributeSet attrs) {
        super(context, attrs);
        RoundCornerHelper.apply(this);
    }

    public ImageViewRoundRect(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        RoundCornerHelper.apply(this);
    }
}
