/*
 * An image view the user drags with one finger and resizes with a two-finger pinch, by moving its
 * own frame with layout and setFrame rather than by scaling the image. The field touchMode links
 * the touch events: a first finger down starts a drag, a second finger far enough away switches to
 * pinch, and lifting a finger ends both. On the final finger up, the view is put back so it stays
 * on screen, regrown to at least half its measured size, and animated from its old offset into
 * place.
 */
package com.soldenor.mlplayer.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * TouchView class for pinch (zoom) sliding and other touch events
 *
 */
public class TouchView extends ImageView
{

	private int touchMode = 0;//0、无；1、单击；2、缩放
	private float lastSpan;//缩放之前的span
	private float scaleStep = 0.04f;//放缩的step
	private float currentSpan;//当前span

	private TranslateAnimation finalAnimation;//滑动动画

	private int x1;
	private int y1;

	private int firstTouchRawX;
	private int firstTouchRawY;

	private int screenWidth;
	private int screenHeight;

	public TouchView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// The context is cast to Activity to read the display size once, so the view must be
		// created with an Activity context, and the bounds checks use that fixed size.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		this.screenWidth = dm.widthPixels;
		this.screenHeight = dm.heightPixels;
	}

	/**
	 * Returns the straight-line distance between pointers 0 and 1, for example 50 for points 30
	 * apart in x and 40 apart in y, so it is only called when two pointers are down.
	 */
	private float getPointerSpan(MotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);

		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{

		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:// first finger down 如果有两个手指，这个不会被触发
			this.touchMode = 1; // single touch

			x1 = (int) event.getRawX();
			y1 = (int) event.getRawY();
			// Holds the offset from the view's top-left corner to the touch point, so dragging
			// keeps the same point of the image under the finger.
			firstTouchRawX = x1 - getLeft();// 控件左上角到触碰点的位移
			firstTouchRawY = y1 - getTop();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:// second finger down
			float span = getPointerSpan(event);
			// Fingers closer than 10 px leave the mode as it was, so the gesture goes on as a
			// drag.
			if (span > 10f) {
				this.touchMode = 2;
				lastSpan = getPointerSpan(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:

			if (this.touchMode == 1)// single touch
			{
				// The frame is placed from the previous event's raw position, and only then is the
				// new position stored, so the view follows one move event behind the finger; with
				// x1 300 and offset 50 the left edge becomes 250.
				this.layout(x1 - firstTouchRawX,
						y1 - firstTouchRawY,
						x1 + this.getWidth() - firstTouchRawX,
						y1 - firstTouchRawY + this.getHeight());
				x1 = (int) event.getRawX();
				y1 = (int) event.getRawY();
			} else if (this.touchMode == 2) {
				float moveSpan = getPointerSpan(event);

				if (moveSpan > 10f) {// Pinch (zoom)
					currentSpan = getPointerSpan(event);
					// A step is taken only after the span has changed by more than 5 px since
					// lastSpan, and lastSpan is reset even when the width limits block the step,
					// so small changes add up but a blocked change is dropped.
					if (currentSpan - lastSpan != 0
							&& Math.abs(currentSpan - lastSpan) > 5f) {
						if (currentSpan - lastSpan > 0
								&& this.getWidth() < 6000) {
							zoomFrame(scaleStep, 3);
						} else if (currentSpan - lastSpan < 0 && this.getWidth() >= 400) {
							zoomFrame(scaleStep, 4);
						}

						lastSpan = currentSpan;
					}
				}
			}

			break;
		// Lifting either finger of a pinch sets mode 0, so the remaining finger does not drag
		// until a new first-finger down.
		case MotionEvent.ACTION_POINTER_UP: // second finger up
			this.touchMode = 0;
			break;
		case MotionEvent.ACTION_UP:// one finger up
			this.touchMode = 0;

			// back to screen
			int xOffset = 0;
			int yOffset = 0;

			int toX = 0;
			int toY = 0;
			// 上下位置如果超出
			if (this.getHeight() <= screenHeight) {
				if (this.getTop() < 0)// 顶部超出屏幕，将顶部对齐屏幕
				{
					yOffset = this.getTop();
					// The top is placed 10 px below the screen top, and the animation starts from
					// the old negative top.
					this.layout(this.getLeft(), 10, this.getRight(),
							10 + this.getHeight());
					toY = yOffset;
				} else if (this.getBottom() < screenHeight) {
					toY = 0;
				} else// 底部超出屏幕
				{
					// The bottom is past the screen, so the view is moved up until its bottom sits
					// 10 px above the screen edge, and toY holds the overshoot.
					yOffset = this.getHeight() - screenHeight + this.getTop();
					toY = yOffset;
					this.layout(this.getLeft(), screenHeight - 10 - this.getHeight(),
							this.getRight(), screenHeight - 10);

				}
			} else// 超长图，校正显示整屏内容
			{
				// A view taller than the screen is moved only when it leaves a gap: toY is how far
				// its bottom lies below the screen, and a negative value means a gap at the
				// bottom.
				yOffset = this.getTop();
				toY = this.getHeight() - screenHeight + this.getTop();
				if (yOffset > 0) {
					this.layout(this.getLeft(), 10, this.getRight(),
							10 + this.getHeight());
					toY = yOffset;
				} else if (toY < 0) {
					this.layout(this.getLeft(), screenHeight - 10 - this.getHeight(),
							this.getRight(), screenHeight - 10);
				} else {
					toY = 0;
				}
			}

			// 左右位置如果超出
			if (this.getWidth() <= screenWidth) {
				if (this.getLeft() < 0)// 左侧超出屏幕，

				{
					xOffset = this.getLeft();
					toX = xOffset;
					this.layout(0, this.getTop(), this.getWidth(),
							this.getBottom());
				} else if (this.getRight() > screenWidth)// 右侧超出屏幕
				{
					xOffset = this.getWidth() - screenWidth + this.getLeft();
					toX = xOffset;
					this.layout(screenWidth - this.getWidth(), this.getTop(),
							screenWidth, this.getBottom());
				}
			} else {
				xOffset = this.getLeft();
				toX = this.getWidth() - screenWidth + this.getLeft();

				if (xOffset > 0) {
					this.layout(0, this.getTop(), this.getWidth(),
							this.getBottom());
					toX = xOffset;
				} else if (toX < 0) {
					this.layout(screenWidth - this.getWidth(), this.getTop(),
							screenWidth, this.getBottom());
				} else {
					toX = 0;
				}
			}

			// Each pass adds 4 percent on every side, so a view 300 wide with measured width 800
			// goes to 324, then 350, and so on until it reaches 400.
			while (this.getHeight() < this.getMeasuredHeight() / 2
					|| this.getWidth() < this.getMeasuredWidth() / 2) {
				zoomFrame(scaleStep, 3);
			}

			// animate from the corrected offset back into place
			if (toX != 0 || toY != 0) {
				finalAnimation = new TranslateAnimation(toX,
						0, toY,
						0);
				finalAnimation.setDuration(600);

				this.startAnimation(finalAnimation);
			}

			break;

		}
		// Returning true for every action keeps the later move and up events coming to this view.
		return true;

	}

	/**
	 * @param scale fraction of the current size to grow or shrink by on each side
	 * @param mode  3:zoomin,4:zoomout<br>
	 */
	private void zoomFrame(float scale, int mode) {
		// Growing takes at least 1 px per side, so a 20 px wide view, whose 4 percent truncates to
		// 0, still grows; shrinking uses the truncated amount alone, so a view under 25 px does
		// not shrink.
		if (mode == 3) { // 每次至少放大 1 像素
			this.setFrame(this.getLeft() - Math.max(1, (int) (this.getWidth() * scale)),
					this.getTop() - Math.max(1, (int) (this.getHeight() * scale)),
					this.getRight() + Math.max(1, (int) (this.getWidth() * scale)),
					this.getBottom() + Math.max(1, (int) (this.getHeight() * scale)));

		} else if (mode == 4) {
			this.setFrame(this.getLeft() + (int) (this.getWidth() * scale),
					this.getTop() + (int) (this.getHeight() * scale),
					this.getRight() - (int) (this.getWidth() * scale),
					this.getBottom() - (int) (this.getHeight() * scale));
		}
	}

}
