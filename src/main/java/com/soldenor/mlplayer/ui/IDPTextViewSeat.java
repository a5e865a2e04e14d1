/*
 * Draws a connector of lines: a vertical stroke down the horizontal center and a horizontal stroke
 * along the bottom. The idp_lineStyle attribute picks how far the bottom stroke reaches. The style
 * is read once at construction. onDraw builds a new Path from the current size each time and
 * strokes it in the idp_trunk color.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.soldenor.wdxuexi.R;

public class IDPTextViewSeat extends View {

    Paint paint = null;
    private final int defaultWidth = 200;
    private final int defaultPadding = 10;
    private int lineStyle = 0;
    /**
     * Field initializers run after the View constructor, so getResources is already available
     * here.
     */
    int backgroundColor = getResources().getColor(R.color.idp_trunk);
    Paint.Style paintStyle = Paint.Style.STROKE;
    int strokeColor = getResources().getColor(R.color.idp_trunk);

    public IDPTextViewSeat(Context context) {
        super(context);
        initAttributes(null);
    }

    public IDPTextViewSeat(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public IDPTextViewSeat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    /**
     * With no attributes, as from the one-argument constructor, lineStyle stays 0.
     */
    public void initAttributes(AttributeSet attrs) {
        paint = new Paint();
        TypedArray array = null;
        if (attrs != null) {
            array = getContext().obtainStyledAttributes(attrs, R.styleable.IDPTextViewSeat);
            lineStyle = array.getInt(R.styleable.IDPTextViewSeat_idp_lineStyle, lineStyle); // 线条样式
            array.recycle();
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        // One pixel is taken off so the bottom line falls on the last pixel row instead of just
        // past it.
        int height = getHeight() - 1;



        Path path = new Path();
        paint.setColor(strokeColor);
        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.STROKE);
        // Style 0 runs the bottom line from the center to the right edge, 1 across the full width,
        // and 2 from the center to the left edge; any other value also spans the full width.
        // Example: width 40 with style 0 draws (20,0) to (20,h) to (40,h).
        if (lineStyle == 0) {
            path.moveTo(width / 2, 0);
            path.lineTo(width / 2, height);
            path.lineTo(width , height);
        } else if (lineStyle == 1) {

            path.moveTo(width / 2, 0);
            path.lineTo(width / 2, height);

            path.moveTo( 0, height);
            path.lineTo( width, height);
        } else if (lineStyle == 2) {

            path.moveTo(width / 2, 0);
            path.lineTo(width / 2, height);
            path.lineTo(0, height);
        } else {
            path.moveTo(width / 2, 0);
            path.lineTo(width / 2, height);

            path.moveTo(width, height);
            path.lineTo(0, height);
        }
        canvas.drawPath(path, paint);

        super.onDraw(canvas);
    }


    @Override
    public void setBackgroundColor(int nColor)
    {
        // super applies the color as the background. postInvalidate queues a redraw and may be
        // called off the UI thread.
        super.setBackgroundColor(nColor);
        backgroundColor = nColor;
        paintStyle = Paint.Style.FILL;
        postInvalidate();
    }
}
