/*
 * A RecyclerView whose measured height is capped by the mhv_maxHeight attribute; with no attribute
 * the cap is -1 and measuring is left unchanged.
 */
package com.soldenor.mlplayer.ui.recyclerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.soldenor.wdxuexi.R;

public class MaxHeightRecyclerView extends RecyclerView {

    private int maxHeight = -1;

    public MaxHeightRecyclerView(Context context) {
        this(context, null);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        //load the styled attributes and set their properties
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.max_height_view, defStyleAttr, 0);

        // The dimension comes back in pixels as a float and is truncated to int.
        maxHeight = (int) attributes.getDimension(R.styleable.max_height_view_mhv_maxHeight, -1);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int heightMode = MeasureSpec.getMode(heightSpec);
        int heightSize = MeasureSpec.getSize(heightSpec);

        //Adapt the height with the maxHeight property
        if (maxHeight >= 0 && heightMode == MeasureSpec.UNSPECIFIED) {
            heightMode = MeasureSpec.AT_MOST;
            heightSize = maxHeight;
        }
        // The mode is kept while the size is clamped, so an exact height of 800 with a cap of 500
        // measures exactly 500.
        if (maxHeight >= 0)
            if (heightSize > maxHeight)
                heightSize = maxHeight;

        heightSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
        super.onMeasure(widthSpec, heightSpec);
    }
}
