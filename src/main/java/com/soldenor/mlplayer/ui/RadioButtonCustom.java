/*
 * A RadioButton that can overlay a filled circle holding a short text, such as a count, near its
 * top. setBubbleNumber stores the text and turns the circle on. onDraw then draws the normal
 * button first and paints the circle and its text over it. The padding and the minimum radius come
 * from dimension resources read at construction.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.soldenor.wdxuexi.R;

public class RadioButtonCustom extends RadioButton {
    private Rect bubbleBounds;
    /**
     * Fill color of the circle in ARGB form.
     */
    private int bubbleColor = 0xFFFF7800;
    /**
     * These starting values for padding and minimum radius are replaced from resources in
     * initBubble.
     */
    private int bubblePadding = 6;
    private float bubbleMinRadius = 10;
    private String bubbleText = "";
    private boolean bubbleVisible = false;
    private Paint bubblePaint = null;

    public RadioButtonCustom(Context context) {
        super(context);
        initBubble();
    }

    public RadioButtonCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBubble();
    }

    private void initBubble() {
        bubblePaint = new Paint();
        bubbleBounds = new Rect();
        bubbleMinRadius = getContext().getResources().getDimensionPixelOffset(R.dimen.radiobutton_bubble_min);
        bubblePadding = getContext().getResources().getDimensionPixelOffset(R.dimen.radiobutton_bubble_padding);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.bubbleVisible) {
            float radius, centerX, centerY, textWidth;
            int left;
            // getDrawingRect includes the scroll offset, so the circle stays over the visible
            // area.
            getDrawingRect(this.bubbleBounds);

            this.bubblePaint.setAntiAlias(true);
            this.bubblePaint.setStyle(Paint.Style.FILL);
            this.bubblePaint.setColor(this.bubbleColor);

            //取出四个方向上的drawable
            Drawable[] drawables = this.getCompoundDrawables();
            //第1个为位于TextView左部的Drawable，依次为上、右、下，如果没有则为空
            //也就是我们通过xml设置给TextView的四个drawableXxx属性对应的Drawable
            int drawableTopWidth = 0;
            if(drawables[1] != null){
                drawableTopWidth = drawables[1].getIntrinsicWidth();
            }
            //计算气泡的起始位置
            int drawableTopWidthPadding = (getWidth() - drawableTopWidth) / 2;
            left = drawableTopWidth + drawableTopWidthPadding;

            int defaultTextSize = getResources().getDimensionPixelOffset(R.dimen.bubble_text_size);
            this.bubblePaint.setTextSize(defaultTextSize);
            textWidth = this.bubblePaint.measureText(this.bubbleText);
            // Short non-empty text gets a circle based on the text size, using integer division:
            // size 24 and padding 6 give 18. Empty text measures 0 wide, so its radius equals the
            // padding before the minimum is applied.
            if (this.bubbleText != null && this.bubbleText.length() > 0 && textWidth < defaultTextSize) {
                //圆大于文字直径
                radius = (defaultTextSize + bubblePadding * 2)/2;
            } else {
                //圆刚好包住文字
                radius = (textWidth + bubblePadding * 2)/2.0F;
            }

            if (radius < this.bubbleMinRadius) {
                //最小半径
                radius = this.bubbleMinRadius;
            }

            centerX = this.bubbleBounds.left + left + radius;
            // The circle touches the top of the drawing area, moved down by half the top padding
            // (integer division).
            centerY = this.bubbleBounds.top + radius + this.getPaddingTop() / 2;
            //圆形背景
            canvas.drawCircle(centerX, centerY, radius, this.bubblePaint);

            this.bubblePaint.setColor(getResources().getColor(R.color.white));
            this.bubblePaint.setStyle(Paint.Style.STROKE);
            // The text is centered horizontally on the circle. Adding a third of the text size to
            // centerY sets the baseline near the middle.
            canvas.drawText(this.bubbleText, centerX - textWidth / 2.0F,centerY + defaultTextSize / 3, this.bubblePaint);
        }
    }

    private void setBubbleVisible(boolean b) {
        this.bubbleVisible = b;
        this.invalidate();
    }

    /**
     * null shows an empty circle. Each call makes the circle visible.
     */
    public void setBubbleNumber(String number) {
        if (null == number) {
            this.bubbleText = "";
        } else {
            this.bubbleText = number;
        }
        setBubbleVisible(true);
    }
}
