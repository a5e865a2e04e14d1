/*
 * A circular progress view that draws a track ring, a percentage number with a label below it, and
 * a solid arc that grows clockwise from the top. setProgress animates the progress fraction from 0
 * to p/100 over animDuration seconds. Each animation frame rewrites progress and percentText and
 * requests a redraw. onDraw recomputes the centre and radius from the current size, then draws the
 * ring, the texts and the arc in that order, all with the single Paint that initAttributes
 * creates.
 */
package com.soldenor.mlplayer.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;

import com.soldenor.wdxuexi.R;

public class CircleProgressBar extends View {
    /**
     * Duration in seconds; it is multiplied by 1000 when the animator is started.
     */
    private int animDuration = 3;
    private int trackColor, gradientColor;
    private int strokeWidth = 0;
    /**
     * Fraction of the circle covered by the arc, from 0 to 1; for example, 0.25 sweeps 90 degrees.
     */
    private float progress = 0;

    private Paint paint;
    private Rect textBounds;
    private Shader gradientShader;
    RectF arcRect;


    int baseRadius = 100;
    int padding = 5;
    float radius, centerX, centerY;
    String percentText = "0";
    String label = "";

    float percentTextSize = 80,
			percentStrokeWidth = 3;
    /**
     * These hold color resource ids, not color values; getColor resolves them each time the view
     * is drawn.
     */
    int percentColor = R.color.rank3;

    float labelTextSize = 24,
            labelStrokeWidth = 0;
    int labelColor = R.color.text_light;

    float strokeOffset = 0;

    private ValueAnimator animator;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Each axis is handled on its own: without an exact size it requests baseRadius*2+padding,
        // which is 205 px.
        if (mode != MeasureSpec.EXACTLY) {
            width = baseRadius * 2 + padding;
        }
        mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode != MeasureSpec.EXACTLY) {
            height = baseRadius * 2 + padding;
        }
        setMeasuredDimension(width, height);
    }

    public CircleProgressBar(Context context) {
        super(context);
        initAttributes(null);
    }

    public CircleProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public CircleProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    public void initAttributes(@Nullable AttributeSet attrs){
        if(attrs != null){
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.circleprogressbar);
            gradientColor = ta.getInt(R.styleable.circleprogressbar_cpb_gradientColor, 0x00000000);
            trackColor = ta.getInt(R.styleable.circleprogressbar_cpb_trackColor, 0x00000000);
            strokeWidth = ta.getInt(R.styleable.circleprogressbar_cpb_strokeWidth, 10);
            String text = ta.getString(R.styleable.circleprogressbar_cpb_label);
            if (text != null) label = text;
            animDuration = ta.getInt(R.styleable.circleprogressbar_cpb_animDuration, 3);
            ta.recycle();
        }

        paint = new Paint();
        textBounds = new Rect();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        // The radius is taken from the height alone and leaves strokeWidth plus 10 px of margin.
        // For example, a view 205 px tall with a stroke of 10 gives centerY 102 and radius 82.
        radius = centerY - strokeWidth - 10;

        drawBackgroundRing(canvas, centerX, centerY, radius);
        drawLabels(canvas);
        drawProgressArc(canvas, centerX, centerY, radius);
    }

    private void drawBackgroundRing(Canvas canvas, float cx, float cy, float radius){
		paint.setColor(getResources().getColor(R.color.list_divider));
        paint.setStyle(Paint.Style.STROKE);
        // This clears the shader that the previous arc draw left on the shared paint, so the ring
        // is drawn in a plain color.
        paint.setShader(null);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    private void drawLabels(Canvas canvas){
        paint.setColor(getResources().getColor(percentColor));
        paint.setTextSize(percentTextSize);
        paint.setStrokeWidth(percentStrokeWidth);
		paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);

        paint.getTextBounds(percentText, 0, percentText.length(), textBounds);
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // The baseline centres the number vertically using the font's top and bottom metrics and
        // then lifts it by 10 px. The x position subtracts half the text width to centre it
        // horizontally.
        int baseline = (getMeasuredHeight() - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top - 10;
        canvas.drawText(percentText, getMeasuredWidth() / 2 - textBounds.width() / 2, baseline, paint);

        paint.setColor(getResources().getColor(labelColor));
        paint.setTextSize(labelTextSize);
        paint.setStrokeWidth(labelStrokeWidth);

        paint.getTextBounds(label, 0, label.length(), textBounds);
        // The label's baseline sits at two thirds of the view's height plus 5 px, which places it
        // under the number.
        baseline = getMeasuredHeight() * 2 / 3 + 5;
        canvas.drawText(label, getMeasuredWidth() / 2 - textBounds.width() / 2, baseline, paint);
    }

    private void drawProgressArc(Canvas canvas, float cx, float cy, float radius){
        arcRect = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        // Both stops use the same color, so the sweep gradient paints one solid color.
        int colors[] = { gradientColor, gradientColor };

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        gradientShader = new SweepGradient(cx, cy, colors, null);
        paint.setShader(gradientShader);
        paint.setStrokeWidth(strokeWidth);

        // The arc starts at 270 degrees, which is the top of the circle, and sweeps progress*360
        // degrees clockwise.
        canvas.drawArc(arcRect, 270, progress * 360, false, paint);
    }

    public void setProgress(float p){
        // The animator and its update listener are created on the first call, and later calls
        // reuse them.
        if(animator == null){
            animator = ValueAnimator.ofFloat(0, p / 100);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float percent = (float) animation.getAnimatedValue();
                    Log.v("111111111111","--------------percent=" + percent);
                    // A frame whose value is 0 is skipped, so the arc and the text keep their
                    // earlier state.
                    if(percent > 0){
                        progress = percent;
                        // The integer part of the percentage is kept. For example, 0.5 gives
                        // "50.0", which is cut at the dot to "50".
                        String ptext = String.valueOf(percent * 100);								//参数1.0表示100%
                        if(ptext.indexOf(".") > 0){
                            percentText = ptext.substring(0, ptext.indexOf("."));
                        }else{
                            if(percentText.length() > 2){
                                percentText = ptext.substring(0, 2);
                            }else{
                                percentText = ptext.substring(0, percentText.length());
                            }
                        }
                        postInvalidate();
                    }
                }
            });
        }

        // A value of 0 or less is ignored. A call made while the animation is running is also
        // dropped, rather than restarting the animation.
        if(p > 0){
            if(!animator.isRunning()){
                animator.setFloatValues(0, p / 100);
                animator.setDuration(animDuration * 1000);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
            }
        }
    }
}
