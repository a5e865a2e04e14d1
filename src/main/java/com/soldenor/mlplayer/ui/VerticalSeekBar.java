/*
 * Shows a seek bar upright by measuring and sizing it with width and height swapped and rotating
 * the canvas a quarter turn. Touch is handled here, not by SeekBar, mapping the touch height to
 * progress with the maximum at the top.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar
{
	private SeekBar.OnSeekBarChangeListener userListener = null;

	public VerticalSeekBar(Context context)
	{
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// The track is laid out as if the height were the width, so it runs along the view's long
		// vertical side.
		super.onSizeChanged(h, w, oldh, oldw); // inverse the dimensions of the progress bar track
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(heightMeasureSpec, widthMeasureSpec); // inverse the dimensions of the progress bar track
		// Measuring with swapped specs gives a horizontal size, so the result is swapped back to
		// report the upright size.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c)
	{
		// Rotating by -90 degrees and shifting by the height puts the horizontal track's start at
		// the bottom.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		Log.i("getHeight()", getHeight() + "");
		super.onDraw(c);
	}

    @Override
    public void setOnSeekBarChangeListener(final SeekBar.OnSeekBarChangeListener pListener)
    {
        super.setOnSeekBarChangeListener(pListener);
        // A reference is kept because onTouchEvent does not call SeekBar's handling, so the
        // release callback is made here.
        userListener = pListener;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:

				// With max 100, height 500 and y 100, progress is 100 - 20 = 80.
				int i = this.getMax() - (int) (this.getMax() * event.getY() / this.getHeight());
				setProgress(i);
				onSizeChanged(getWidth(), getHeight(), 0, 0);
                if (event.getAction() == MotionEvent.ACTION_UP && userListener != null)  {
                    userListener.onStopTrackingTouch(this);
                }
				break;

			case MotionEvent.ACTION_CANCEL:
				break;
		}
		return true;
	}
}
