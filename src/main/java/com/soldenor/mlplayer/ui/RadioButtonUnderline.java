/*
 * A RadioButton that, while checked, draws a 3-pixel line in a fixed color under its label. The
 * line is as wide as the measured text and centered horizontally.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class RadioButtonUnderline extends RadioButton {

    private Rect textBounds;
    private Rect drawingRect;
    private Paint paint;
    private int underlineWidth = 3;

    public RadioButtonUnderline(Context context) {
        super(context);
        initPaint();
    }

    public RadioButtonUnderline(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        textBounds = new Rect();
        drawingRect = new Rect();

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(255, 0, 128, 201));
        paint.setStrokeWidth(underlineWidth);
        paint.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isChecked()) {
            int baseLinePadding;
            paint.setTextSize(getTextSize());
            // The paint takes the button's text size so the measured bounds match the drawn label.
            paint.getTextBounds(getText().toString(), 0, getText().length(), textBounds);

            getDrawingRect(drawingRect);
            // Equal insets on both sides center the line: a 200-pixel drawing area and an 80-pixel
            // label give 60 on each side.
            baseLinePadding = (drawingRect.width() - textBounds.width()) / 2;
            // With the 3-pixel line width, the threshold is 10 pixels of height beyond the text.
            if (drawingRect.height() - textBounds.height() > (underlineWidth + 2) * 2) { // 空间足够时距底部再留2像素
                canvas.drawLine(drawingRect.left + baseLinePadding, drawingRect.bottom - underlineWidth - 2, drawingRect.right - baseLinePadding, drawingRect.bottom - underlineWidth - 2, paint);
            } else { // 空间不足时紧贴控件底部
                canvas.drawLine(drawingRect.left + baseLinePadding, drawingRect.bottom - underlineWidth, drawingRect.right - baseLinePadding, drawingRect.bottom - underlineWidth, paint);
            }
        }
    }
}
