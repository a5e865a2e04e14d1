/*
 * Draws a rounded rectangle with 10 px corner radii over the whole view, then lets TextView draw
 * its text on top. The rectangle is painted twice, first with the fill color and style, then with
 * the stroke color and style. Both default to the white resource and STROKE, so by default the
 * same outline is drawn twice.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.soldenor.wdxuexi.R;

public class RoundTextView extends TextView {

    Paint paint = null;
    /**
     * Field initializers run after the superclass constructor returns, so getResources already
     * works here.
     */
    int   fillColor   = getResources().getColor(R.color.white);
    Paint.Style fillStyle  = Paint.Style.STROKE;
    int   strokeColor = getResources().getColor(R.color.white);
    Paint.Style strokeStyle= Paint.Style.STROKE;

    public RoundTextView(Context context) {
        super(context);
        initPaint(null);
    }

    public RoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(attrs);
    }

    public RoundTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint(attrs);
    }

    public void initPaint(AttributeSet attrs) {
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = this.getWidth();
        int h = this.getHeight();

        paint.setAntiAlias(true);// 设置画笔的抗锯齿效果
        RectF oval1 = new RectF(0, 0, w, h);

        paint.setColor(fillColor);
        paint.setStyle(fillStyle);
        canvas.drawRoundRect(oval1, 10, 10, paint);

        paint.setColor(strokeColor);
        paint.setStyle(strokeStyle);
        canvas.drawRoundRect(oval1, 10, 10, paint);

        // Calling the superclass last puts the text above the rectangle.
        super.onDraw(canvas);
    }
}
