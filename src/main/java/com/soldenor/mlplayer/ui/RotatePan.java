/*
 * Draws a wheel split into equal wedges and lets the user spin it by dragging or flinging. Each
 * wedge gets an alternating or highlighted fill, divider lines, an optional bitmap and up to six
 * characters of label text. The wedge count and labels come from styled attributes or from
 * setTextContent, and both paths recompute the wedge angles. Scroll gestures change the rotation
 * directly. Flings start a scroller whose positions computeScroll feeds back through setRotate.
 * setRotate and RotatePanUpdateListener both keep the rotation field within 0..359 and schedule a
 * redraw, and onDraw reads rotation, selectedIndex and highlightSelected on every frame.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ScrollerCompat;

import com.soldenor.wdxuexi.R;

import java.util.ArrayList;
import java.util.List;

public class RotatePan extends View {


    public interface AnimationListener{

    }
    private AnimationListener animationListener;

    //必须能被360整除
    private int sectorCount = 0;

    /**
     * Degrees per wedge, 360 / sectorCount. Six wedges give 60 here and 30 for halfSectorAngle.
     * Both stay 0 while sectorCount is 0.
     */
    private int sectorAngle;
    private int halfSectorAngle;

    //选中的楔形以dark颜色显示，其余楔形交替使用normal和light颜色
    private Paint    normalPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint    lightPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint    darkPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint    textPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint    strokePaint    = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Package-visible so RotatePanUpdateListener can write it. It holds the angle in degrees from
     * which the wedges are laid out.
     */
    int   rotation = 0;
    /**
     * Recomputed on every onDraw as half of the smaller padded side.
     */
    private int radius     = 0;

    private List<Bitmap> images = new ArrayList<>();
    private List<String> texts = new ArrayList<>();

    private Context context;

    public RotatePan(Context context) {
        this(context, null);
    }

    public RotatePan(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotatePan(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        this.context = context;

        gestureDetector = new GestureDetectorCompat(context, new GestureListener());
        scroller = ScrollerCompat.create(context);
        readAttributes(context, attrs);
        updateSectorAngles();

        //绘图需要的画笔，用于填充楔形
        normalPaint.setColor(context.getResources().getColor(R.color.pan_normal));
        lightPaint.setColor(context.getResources().getColor(R.color.pan_light));
        darkPaint.setColor(context.getResources().getColor(R.color.pan_dark));

        //绘图需要的画笔，用于描绘边界线
        strokePaint.setColor(context.getResources().getColor(R.color.pan_blue));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4.0f);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);

        //绘图需要的画笔，用于显示文本信息
        textPaint.setColor(context.getResources().getColor(R.color.pan_text));
        textPaint.setTextSize(dpToPx(context, 15));
        textPaint.setFakeBoldText(true);
        // Being clickable lets View.onTouchEvent consume the down event, so the rest of the
        // gesture keeps arriving for the detector even though onDown returns the default.
        setClickable(true);
    }

    public boolean highlightSelected = false;
    /**
     * -1 means nothing is selected. Otherwise onDraw darkens wedge (selectedIndex + 1) %
     * sectorCount when highlightSelected is true.
     */
    int selectedIndex = -1;
    int previousIndex = -1;
    public boolean rotating = false;
    
	/**
	 * A count of 0, or one that does not divide 360, is forced to 0, which leaves the wheel
	 * undrawn. For example, 7 becomes 0 and 8 is kept. Labels and icons are read only when their
	 * array attributes are present, and each list is cleared first.
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.luckpan);

        sectorCount = a.getInteger(R.styleable.luckpan_luck_count, 0);

        if(sectorCount==0 || 360%sectorCount!=0) sectorCount=0;

        int textId = a.getResourceId(R.styleable.luckpan_luck_names, -1);
        if(textId!=-1) {
            texts.clear();
            for(int i=0; i<context.getResources().getStringArray(textId).length; ++i) {
                texts.add(context.getResources().getStringArray(textId)[i]);
            }
        }

        int imageId = a.getResourceId(R.styleable.luckpan_luck_icons, -1);
        if(imageId!=-1) {
            images.clear();
            for(int i=0; i<context.getResources().getStringArray(imageId).length; ++i) {
                // Each entry of the icon array is a resource name, resolved at runtime as a mipmap
                // in the named package and then decoded.
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(context.getResources().getStringArray(imageId)[i], "mipmap", "com.soldenor.learning.h5container"));
                images.add(bitmap);
            }
        }

        a.recycle();
    }

    private void updateSectorAngles() {
        // Returning early keeps the angle math below from dividing by zero.
        if (sectorCount == 0) return;

        // The starting rotation is one wedge plus a half turn. Six wedges give 60 + 180 = 240.
        rotation = 360/sectorCount+180;

        sectorAngle = 360 / sectorCount;
        halfSectorAngle = sectorAngle / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        int width = getWidth() - paddingLeft - paddingRight;
        int height = getHeight() - paddingTop - paddingBottom;
        radius = Math.min(width, height) / 2;

        RectF rect = new RectF(getPaddingLeft(), getPaddingTop(), width, height);

        //此情况说明未初始化转盘选项
        if(sectorCount==0) return;

        int startAngle;
        // With a count that is a multiple of four, the wedges start exactly at rotation. Otherwise
        // they are shifted back half a wedge, so six wedges at rotation 240 put the first wedge
        // between 210 and 270.
        if(sectorCount%4==0) {//扇区数为4的倍数时不偏移起始角度
            startAngle = rotation;
        } else {
            startAngle = rotation -halfSectorAngle;
        }

        int selectedId;
        if(selectedIndex==-1) {
            selectedId=-1;
        } else {
            // The highlighted wedge is one past selectedIndex. With six wedges, index 2 darkens
            // wedge 3 and index 5 wraps to wedge 0.
            selectedId= (selectedIndex+1)%sectorCount;
        }

        /******************************************************************
         * 绘制1：依次描绘每个楔形的背景颜色，同时描绘每个楔形的左、右分割线
         */
        for(int i=0; i<sectorCount; ++i) {//先画背景色
            if(highlightSelected&&i==selectedId) {//选中的楔形
                canvas.drawArc(rect, startAngle, sectorAngle, true, darkPaint);
            } else {
                if(i%2==0) {
                    canvas.drawArc(rect, startAngle, sectorAngle, true, normalPaint);
                } else {
                    canvas.drawArc(rect, startAngle, sectorAngle, true, lightPaint);
                }
            }
            // Draws a divider at the wedge's start angle and, after advancing, another at its end
            // angle. Degrees are converted to radians for Math.cos and Math.sin. With the y axis
            // pointing down, positive angles turn clockwise, matching drawArc.
            canvas.drawLine(radius, radius, (float)(radius+radius*Math.cos(startAngle*Math.PI/180)), (float)(radius+radius*Math.sin(startAngle*Math.PI/180)), strokePaint);
            startAngle+=sectorAngle;
            canvas.drawLine(radius, radius, (float)(radius+radius*Math.cos(startAngle*Math.PI/180)), (float)(radius+radius*Math.sin(startAngle*Math.PI/180)), strokePaint);
        }
        /******************************************************************/

        /******************************************************************
         * 绘制2：先描绘每个楔形的图片
         */
        if(images.size()>0) {
            // A local copy, so advancing it for each wedge leaves the field untouched.
            int rotation = this.rotation; // 只用于本次绘制
            for(int i=0; i<sectorCount; ++i) {
                int radius = this.radius;
                // For multiples of four the image angle is moved half a wedge forward, to line up
                // with the unshifted wedges drawn above.
                drawSectorImage(width/2, height/2, radius, sectorCount%4==0?rotation+halfSectorAngle:rotation, i, canvas);
                rotation+=sectorAngle;
            }
        }
        /******************************************************************/

        /******************************************************************
         * 绘制3：依次描绘每个楔形的文字
         */
        if(texts.size()>0) {
            int rotation = this.rotation; // 只用于本次绘制
            for(int i=0; i<sectorCount; ++i) {
                int angle;
                int diviendAngle;
                // For multiples of four, the text arc starts half a wedge plus three quarters of a
                // half wedge past rotation. With 8 wedges, that is 22 + 16 = 38 degrees, using
                // integer division. Otherwise it starts half a wedge past rotation, so 6 wedges
                // give 30.
                if(sectorCount%4==0) {//扇区数为4的倍数时调整文字位置
                    angle = rotation+halfSectorAngle;
                    diviendAngle = halfSectorAngle*3/4;
                } else {
                    angle = rotation;
                    diviendAngle = halfSectorAngle;
                }
                // radius * 2 is passed as circleRadius, so drawTextOnArc works with the wheel's
                // diameter.
                drawTextOnArc(angle+diviendAngle, texts.get(i), radius*2, textPaint, canvas, rect);
                rotation+=sectorAngle;
            }
        }
        /******************************************************************/

    }

    //圆弧上绘制文本，显示的文本可能超过6个字符，为防止显示不全，对其进行截取
    private void drawTextOnArc(float startAngle, String content, int circleRadius, Paint p, Canvas canvas, RectF rectF) {
        // The text path is an arc of one wedge's sweep on the wheel's bounding rectangle.
        // Characters are placed one below another along it.
        Path path = new Path();
        path.addArc(rectF, startAngle, sectorAngle);

        // Only the first six characters are drawn, so a label of eight characters loses its last
        // two.
        int count= content.length()>6?6:content.length();
        for(int i=0; i<count; ++i) {
            float wd = p.measureText(String.valueOf(content.charAt(i)));
            float hoffset;
            if(sectorCount%4==0) {//扇区数为4的倍数时调整文字位置
                // circleRadius is the diameter, so diameter * PI / sectorCount is the arc length
                // of one wedge, and halving it places each character mid-wedge along the path. For
                // multiples of four, half the character's width is added.
                hoffset = (float)((circleRadius*Math.PI/sectorCount)/2+wd/2);
            } else {
                hoffset = (float)((circleRadius*Math.PI/sectorCount)/2);
            }
            // A positive vertical offset pushes text below the path, toward the center. Each
            // further character goes 16 dp deeper. With a diameter of 900 px at density 2,
            // characters sit at 100, 132 and 164 px.
            float voffset = circleRadius/9+dpToPx(context, 16)*i;
            canvas.drawTextOnPath(String.valueOf(content.charAt(i)), path, hoffset, voffset, p);
        }
    }

    /**
     *
     * @param cWidth       中心点X坐标
     * @param cHeight      中心点Y坐标
     * @param radius       半圆半径
     * @param sweepAngle   绘制角度
     * @param itemNum      绘制图片位置
     * @param canvas       画布
     */
    private void drawSectorImage(int cWidth, int cHeight, int radius, float sweepAngle, int itemNum, Canvas canvas){

        // The image sits at a distance of radius/2 + radius/12 from the center, one wedge past
        // sweepAngle, in a square whose side is 4/3 of imageSize. With a radius of 300 the
        // distance is 150 + 25 = 175 and the square is 100 px wide.
        int imageSize = radius / 4;
        float adjustAngle = sweepAngle + sectorAngle;
        float sAngle = (float) Math.toRadians(adjustAngle);

        float rd = radius/12;
        float x = (float) (cWidth + (radius / 2 + rd) * Math.cos(sAngle));
        float y = (float) (cHeight + (radius / 2 + rd) * Math.sin(sAngle));
        RectF rect = new RectF(x - (imageSize*2)/3, y - (imageSize*2)/3, x + (imageSize*2)/3, y + (imageSize*2)/3);
        canvas.drawBitmap(images.get(itemNum), null, rect, null);
    }

    /**
     * Replaces the list without changing sectorCount. onDraw indexes it by wedge, so a non-empty
     * list needs at least sectorCount entries.
     */
    public void setImages(List<Bitmap> images) {
        this.images = images;
        invalidate();
    }

    /**
     * The wedge count follows the label count as given. Seven labels give sectorAngle 51 and
     * halfSectorAngle 25. An empty list gives 0, and the wheel stops drawing.
     */
    public void setTextContent(List<String> contents) {
        this.texts = contents;
        this.sectorCount = contents.size();
        updateSectorAngles();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearAnimation();
    }

    private GestureDetectorCompat gestureDetector;
    private ScrollerCompat scroller;
    private boolean touchLocked = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While this flag is true, every touch is refused and the wheel cannot be spun.
        if(touchLocked) {
            return false;
        }

        // When the detector handles an event, the grandparent is told not to intercept, so an
        // enclosing scroll container does not take over the drag. The view therefore needs at
        // least two ancestors.
        if(gestureDetector.onTouchEvent(event)) {
            //请求上层父View不拦截此次触摸事件
            getParent().getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }

        return super.onTouchEvent(event);
    }

    public void setRotate(int rotate) {
        // Wraps any angle into 0..359: -30 becomes 330 and 725 becomes 5.
        rotate %= 360;
        if(rotate<0) rotate += 360;

        rotation = rotate;

        ViewCompat.postInvalidateOnAnimation(this);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            float centerX = getWidth() * 0.5f;
            float centerY = getHeight() * 0.5f;

            // Scroll distances are the previous position minus the current one, hence the
            // subtraction below. The int cast happens before dividing by 4, so a tangential
            // distance of 42.7 px turns the wheel by 10 degrees.
            float d = computeTangentialSpeed(distanceX, distanceY, e2.getX() - centerX, e2.getY() - centerY);
            int rotate = rotation - (int)d/4;
            setRotate(rotate);

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float centerX = getWidth() * 0.5f;
            float centerY = getHeight() * 0.5f;

            float d = computeTangentialSpeed(velocityX, velocityY, e2.getX() - centerX, e2.getY() - centerY);

            scroller.abortAnimation();
            // Only the y axis of the scroller is used to carry the rotation angle, starting at the
            // current angle with velocity d/4 and no bounds. The positions are read back in
            // computeScroll.
            scroller.fling(0, rotation, 0, (int)d/4, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);

            return true;
        }

    }

    @Override
    public void computeScroll() {
        // Each frame while the fling runs, the scroller's y becomes the rotation. setRotate posts
        // another invalidate, which brings computeScroll back until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            setRotate(scroller.getCurrY());
        }
        super.computeScroll();
    }

    private float computeTangentialSpeed(float vx, float vy, float dx, float dy) {
        // The magnitude of the motion is signed by the cross product of the finger's offset from
        // the center and its motion, and radial motion gives 0. A finger 100 px right of center
        // moving down at 50 gives +50.
        return (float)Math.sqrt(vx * vx + vy * vy) * Math.signum(-dy * vx + dx * vy);
    }

    public static int dpToPx(Context context, float dp) {
        float screenScale = context.getResources().getDisplayMetrics().density;//屏幕密度
        // Adding 0.5 rounds to the nearest pixel, so 15 dp at density 1.5 gives 23 px.
        return (int) (dp * screenScale + 0.5f);
    }

    public void setAnimationListener(AnimationListener l) {
        this.animationListener = l;
    }
}
