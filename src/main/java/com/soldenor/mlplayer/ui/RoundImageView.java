/*
 * Shows its image cropped to a centered circle, optionally ringed by one or two stroked borders
 * whose colors and width come from styled attributes. Each setImage override keeps a private
 * mutable ARGB_8888 copy of the current bitmap and recycles the previous copy. onDraw crops and
 * scales that copy into a new circular bitmap on every frame, draws it centered in the padded
 * area, then recycles it. A border color equal to the defaultColor resource counts as unset, and
 * this decides whether two rings, one ring or none are drawn.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.soldenor.wdxuexi.R;

public class RoundImageView extends ImageView {

    private Context context;

    private int borderWidth = 0;
    /**
     * Holds a resource id, not a color value. onDraw resolves it before comparing it with the
     * border colors.
     */
    private int defaultColor = R.color.white;
    private int outerColor = 0;
    private int innerColor = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private Bitmap sourceBitmap; // 父类构造时即可能由 setImageDrawable 赋值，不再初始化

    public RoundImageView(Context context) {
        super(context);
        this.context = context;
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setCustomAttributes(attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setCustomAttributes(attrs);
    }

    private void setCustomAttributes(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
        borderWidth = a.getDimensionPixelSize(R.styleable.roundedimageview_riv_borderWidth, 0);
        outerColor = a.getColor(R.styleable.roundedimageview_riv_outerColor, getResources().getColor(defaultColor));
        innerColor = a.getColor(R.styleable.roundedimageview_riv_innerColor, getResources().getColor(defaultColor));
        a.recycle();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // The old copy is recycled before the type check. If the new drawable is not a
        // BitmapDrawable, sourceBitmap keeps the recycled copy, and onDraw then draws nothing.
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) sourceBitmap.recycle();
        if (!(getDrawable() instanceof BitmapDrawable)) { return; }
        BitmapDrawable bd = (BitmapDrawable) getDrawable();
        sourceBitmap = bd.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) sourceBitmap.recycle();
        if (!(getDrawable() instanceof BitmapDrawable)) { return; }
        sourceBitmap = ((BitmapDrawable) getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) sourceBitmap.recycle();
        sourceBitmap = ((BitmapDrawable) getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so the image appears only through the circular path below,
        // and only once a live copy exists and the view has a size.
        if (sourceBitmap == null || sourceBitmap.isRecycled() || getWidth() == 0 || getHeight() == 0) return;
        measure(0, 0);
        viewWidth = getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        viewHeight = getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        int defaultColor = getResources().getColor(this.defaultColor); // 与颜色值比较

        int realWidth;
        // Both borders set means two rings. With a padded area of 200x160 and a border width of 4,
        // the image radius is 80 - 8 = 72. Since strokes straddle their radius, the inner ring at
        // 74 covers 72..76 and the outer ring at 78 covers 76..80.
        if (!(innerColor == defaultColor || outerColor == defaultColor)) {
            realWidth = (viewWidth >= viewHeight ? viewHeight : viewWidth) / 2 - borderWidth * 2;
            drawCircleBorder(canvas, realWidth + borderWidth / 2, innerColor); // 内层边框
            drawCircleBorder(canvas, realWidth + borderWidth + borderWidth / 2, outerColor); // 外层边框
        } else if (!(innerColor == defaultColor && outerColor == defaultColor)) {
            realWidth = viewWidth >= viewHeight ? viewHeight : viewWidth;
            realWidth = realWidth / 2 - borderWidth;
            if (innerColor != defaultColor) { // 如果内边框不为默认的颜色 就使用内边框的颜色
                drawCircleBorder(canvas, realWidth + borderWidth / 2, innerColor);
            } else if (outerColor != defaultColor) { // 如果外边框不为默认的颜色 就使用外边框的颜色
                drawCircleBorder(canvas, realWidth + borderWidth / 2, outerColor);
            }
        } else {
            realWidth = viewWidth >= viewHeight ? viewHeight : viewWidth;
            realWidth = realWidth / 2; // 不绘制边框
        }

        Bitmap canvasBitmap = toCircleBitmap(sourceBitmap, realWidth);
        // Offsets the circle so its center matches the padded area's center. For a width of 200
        // and a radius of 72, x is 28 plus the left padding.
        canvas.drawBitmap(canvasBitmap, viewWidth / 2 - realWidth + this.getPaddingLeft(), viewHeight / 2 - realWidth + this.getPaddingTop(), null);
        canvasBitmap.recycle();
    }

    /**
     * Crops the longer side around its middle to make a square, then scales it to twice the
     * radius. A 300x400 source is cut from y = 50 to 300x300, then scaled to 144x144 for a radius
     * of 72.
     */
    public Bitmap toCircleBitmap(Bitmap bitmap, int radius) {
        int targetWidth = radius * 2;
        int targetHeight = radius * 2;
        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();
        if (sourceHeight > sourceWidth) { // sourceHeight ＞ sourceWidth 裁剪sourceHeight
            bitmap = Bitmap.createBitmap(bitmap, 0, (sourceHeight - sourceWidth) / 2, sourceWidth, sourceWidth);
        } else if (sourceHeight < sourceWidth) { // sourceHeight ＜ sourceWidth 裁剪sourceWidth
            bitmap = Bitmap.createBitmap(bitmap, (sourceWidth - sourceHeight) / 2, 0, sourceHeight, sourceHeight);
        }

        if (bitmap.getWidth() != targetWidth || bitmap.getHeight() != targetHeight) {
            bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        }

        // 创建作用于Bitmap的Canvas对象
        Bitmap outputBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true); // 抗锯齿
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0); // 背景透明
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint); // 绘制圆形
        // SRC_IN keeps the source pixels only where the circle already drawn has alpha, which
        // masks the bitmap to a disk on a transparent background.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); // 源图和背景相交的方式
        canvas.drawBitmap(bitmap, rect, rect, paint); // 画入源Bitmap
        return outputBitmap; // 输出bitmap
    }

    private void drawCircleBorder(Canvas canvas, int radius, int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true); // 设置圆为抗锯齿
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setColor(color); // 设置边框圆颜色
        paint.setStyle(Paint.Style.STROKE);// 设置空心
        paint.setStrokeWidth(borderWidth); // 设置画笔宽度
        // Half the stroke lies on each side of the radius, which is why callers add borderWidth /
        // 2.
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, radius, paint);// 画出圆形边框
    }
}
