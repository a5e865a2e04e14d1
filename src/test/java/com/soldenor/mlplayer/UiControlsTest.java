/*
 * Checks that each custom control reads its XML attributes into the matching property. Each test
 * builds a control from a Robolectric attribute set, then reads the result through a public
 * getter, through its drawn or measured output, or through a private field reached by reflection.
 * Some tests also drive the control by drawing, measuring, laying out, touching or idling the main
 * looper. The tests share only the application context and two static helpers, so they can run in
 * any order.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldenor.mlplayer.ui.CMVerifyCodeView;
import com.soldenor.mlplayer.ui.CircleProgressBar;
import com.soldenor.mlplayer.ui.FlowLayout;
import com.soldenor.mlplayer.ui.IDPTextViewSeat;
import com.soldenor.mlplayer.ui.MaterialNumberPicker;
import com.soldenor.mlplayer.ui.RadioButtonUnderline;
import com.soldenor.mlplayer.ui.RotatePan;
import com.soldenor.mlplayer.ui.RoundImageView;
import com.soldenor.mlplayer.ui.TimerCountdown;
import com.soldenor.mlplayer.ui.TouchView;
import com.soldenor.mlplayer.ui.recyclerview.MaxHeightRecyclerView;
import com.soldenor.wdxuexi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** the ui controls read their custom attributes by index: each value must reach its property */
@RunWith(RobolectricTestRunner.class)
public class UiControlsTest {
    /**
     * Application context from Robolectric; every control here is built on it except TouchView,
     * which needs an Activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Drawing needs a Canvas with a real backing bitmap; ARGB_8888 gives each draw call a
     * full-colour surface of the requested size.
     */
    private static Canvas canvas(int width, int height) {
        return new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /**
     * Reads a private field of the control by name, so tests can check parsed attributes that have
     * no getter.
     */
    private static Object field(Object view, String name) throws Exception {
        Class<?> type = view.getClass();
        // An anonymous subclass made inside this test, such as the RoundImageView below, is named
        // after this test class and declares none of the control's fields, so the lookup climbs to
        // the first class outside the test. Only that one class is searched: a field declared
        // higher up throws NoSuchFieldException.
        while (type.getSuperclass() != null && type.getName().startsWith("com.soldenor.mlplayer.UiControlsTest")) {
            type = type.getSuperclass();
        }
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }

    @Test
    public void verifyCodeViewHasItsCodeCountOfBoxesFilledByTyping() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.vc_codeLength, "4").build();
        CMVerifyCodeView view = new CMVerifyCodeView(context, attrs);
        // The code length of 4 must size the array of box views, not just limit the text.
        assertEquals(4, ((TextView[]) field(view, "codeViews")).length);

        ((EditText) view.findViewById(R.id.edit_text_view)).setText("98765");
        // Typing five digits fills the first four boxes in order: box 0 shows "9" and box 3 shows
        // "6".
        assertEquals("9", ((TextView) view.findViewById(R.id.tv_0)).getText().toString());
        assertEquals("6", ((TextView) view.findViewById(R.id.tv_3)).getText().toString());
        // The layout has a fifth box, but with four codes it stays empty and the extra "5" is not
        // shown.
        assertEquals("", ((TextView) view.findViewById(R.id.tv_4)).getText().toString());

        // A second view with six boxes must not change the first. Typing "123456" into the first
        // view still puts "4" in its box 3, so each view keeps its own code length.
        new CMVerifyCodeView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.vc_codeLength, "6").build());
        ((EditText) view.findViewById(R.id.edit_text_view)).setText("123456");
        assertEquals("4", ((TextView) view.findViewById(R.id.tv_3)).getText().toString());
    }

    @Test
    public void circleProgressBarReadsTrackLabelDurationStrokeAndGradient() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cpb_trackColor, "#ff112233")
                .addAttribute(R.attr.cpb_label, "进度")
                .addAttribute(R.attr.cpb_animDuration, "7")
                .addAttribute(R.attr.cpb_strokeWidth, "12")
                .addAttribute(R.attr.cpb_gradientColor, "#ff445566").build();
        CircleProgressBar bar = new CircleProgressBar(context, attrs);
        // Colours parse to ARGB ints, so "#ff112233" is read as 0xff112233.
        assertEquals(0xff112233, field(bar, "trackColor"));
        assertEquals("进度", field(bar, "label"));
        // Duration and stroke width come back as plain ints: "7" is 7 and "12" is 12.
        assertEquals(7, field(bar, "animDuration"));
        assertEquals(12, field(bar, "strokeWidth"));
        assertEquals(0xff445566, field(bar, "gradientColor"));
    }

    @Test
    public void circleProgressBarWithoutALabelDrawsAndAnimatesToEachNewProgress() throws Exception {
        CircleProgressBar bar = new CircleProgressBar(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cpb_animDuration, "1").build());
        // Drawing with no label set must not fail. The one-unit duration lets each animation
        // finish well within the two idled seconds.
        bar.layout(0, 0, 200, 200);
        bar.draw(canvas(200, 200));
        bar.setProgress(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        bar.setProgress(80);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Progress is kept as a fraction of 100: setProgress(80) ends at 0.8. The first animation
        // to 50 must not hold the second one back.
        assertEquals(0.8f, (float) field(bar, "progress"), 0.001f);
    }

    @Test
    public void flowLayoutSpacesItsChildrenAndStopsAtItsMaxLines() {
        // Spacing is given in pixels so the arithmetic does not depend on screen density.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tag_horizontalSpacing, "10px")
                .addAttribute(R.attr.tag_maxLines, "1")
                .addAttribute(R.attr.tag_verticalSpacing, "5px").build();
        FlowLayout flow = new FlowLayout(context, attrs);
        for (int i = 0; i < 3; i++) {
            View tag = new View(context);
            tag.setLayoutParams(new ViewGroup.MarginLayoutParams(40, 20));
            flow.addView(tag);
        }
        flow.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 100, flow.getMeasuredHeight());

        assertEquals(20, flow.getMeasuredHeight()); // one line; without the limit 20 + 5 + 20
        // The second child's left is 40 for the first child plus 10 of horizontal spacing. A third
        // child at 100 would overflow the 100-pixel width and start a second line, which maxLines
        // 1 drops.
        assertEquals(50, flow.getChildAt(1).getLeft());
    }

    @Test
    public void flowLayoutMeasuresTheRowsItLaysOutAndTakesPlainChildren() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tag_horizontalSpacing, "10px")
                .addAttribute(R.attr.tag_verticalSpacing, "5px").build();
        // These children get plain ViewGroup.LayoutParams rather than margin params, and the
        // layout must accept them.
        FlowLayout flow = new FlowLayout(context, attrs);
        for (int i = 0; i < 3; i++) {
            flow.addView(new View(context), new ViewGroup.LayoutParams(40, 20));
        }
        flow.measure(View.MeasureSpec.makeMeasureSpec(95, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 95, flow.getMeasuredHeight());

        // At 95 pixels each 40-pixel child lands on its own row, so the third child's top is 2 ×
        // (20 + 5) = 50.
        assertEquals(50, flow.getChildAt(2).getTop()); // a row each
        // Measuring must agree with layout: three rows of 20 plus two gaps of 5 give 70.
        assertEquals(70, flow.getMeasuredHeight());
    }

    @Test
    public void radioButtonUnderlineDrawsStyledText() {
        // There are no assertions: drawing a checked button whose text is a Spannable must simply
        // not throw.
        RadioButtonUnderline button = new RadioButtonUnderline(context);
        button.setText(new SpannableString("课程"));
        button.setChecked(true);
        button.layout(0, 0, 100, 40);
        button.draw(canvas(100, 40));
    }

    @Test
    public void timerCountdownTicksEverySecondOnceItsBaseIsSet() {
        TimerCountdown timer = new TimerCountdown(context);
        // The countdown does not tick until its window is shown, so the test dispatches visibility
        // by hand.
        timer.dispatchWindowVisibilityChanged(View.VISIBLE); // its window is shown
        // A base 5000 ms ahead is shown at once as 00:00:05. Idling one second of looper time must
        // tick it down to 00:00:04.
        timer.setBase(SystemClock.elapsedRealtime() + 5000);
        assertEquals("00:00:05", timer.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:00:04", timer.getText().toString());
    }

    @Test
    public void idpTextViewSeatReadsItsLineStyle() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.idp_lineStyle, "2").build();
        assertEquals(2, field(new IDPTextViewSeat(context, attrs), "lineStyle"));
    }

    @Test
    public void materialNumberPickerReadsMinMaxAndValue() {
        // Min, max and value are checked through the picker's own getters, so the attributes must
        // reach the NumberPicker state, not just fields.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.mnp_minValue, "3")
                .addAttribute(R.attr.mnp_maxValue, "30")
                .addAttribute(R.attr.mnp_value, "12").build();
        MaterialNumberPicker picker = new MaterialNumberPicker(context, attrs);
        assertEquals(3, picker.getMinValue());
        assertEquals(30, picker.getMaxValue());
        assertEquals(12, picker.getValue());
    }

    @Test
    public void rotatePanReadsItsCountAndNames() throws Exception {
        // The names come from a resource reference to a framework string array. The test then
        // compares only the list's length with that array.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.luck_names, "@android:array/emailAddressTypes")
                .addAttribute(R.attr.luck_count, "6").build();
        RotatePan pan = new RotatePan(context, attrs);
        assertEquals(6, field(pan, "sectorCount"));
        assertEquals(context.getResources().getStringArray(android.R.array.emailAddressTypes).length,
                ((List<?>) field(pan, "texts")).size());
    }

    @Test
    public void rotatePanKeepsItsRotationWhenDrawnAndTurnsWithTheFingerAwayFromItsParentsOrigin() throws Exception {
        // A null attribute set must give default values, and setTextContent replaces the texts
        // with seven entries.
        RotatePan pan = new RotatePan(context, null);
        pan.setTextContent(java.util.Arrays.asList("a", "b", "c", "d", "e", "f", "g"));
        pan.layout(300, 0, 500, 200);
        // Drawing twice must leave the rotation where it was: drawing alone may not turn the pan.
        int start = (int) field(pan, "rotation");
        pan.draw(canvas(200, 200));
        pan.draw(canvas(200, 200));
        assertEquals(start, field(pan, "rotation"));

        // The pan goes into a parent that has a parent of its own. It is laid out 300 pixels from
        // that parent's left edge, so its own coordinates and its parent's differ by 300.
        FrameLayout parent = new FrameLayout(context);
        new FrameLayout(context).addView(parent);
        parent.addView(pan);
        pan.layout(300, 0, 500, 200);
        long t = SystemClock.uptimeMillis();
        // Touch points are in the pan's coordinates. With the pan 200 wide, the centre is (100,
        // 100), so x = 180 is right of the centre, and moving from y 100 to 130 drags downward
        // there.
        pan.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 180, 100, 0));
        pan.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 180, 130, 0));
        assertEquals(start + 7, field(pan, "rotation")); // dragged down on its right: clockwise
    }

    @Test
    public void roundImageViewReadsItsColoursAndBorder() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.riv_innerColor, "#ff010203")
                .addAttribute(R.attr.riv_outerColor, "#ff040506")
                .addAttribute(R.attr.riv_borderWidth, "3px").build();
        // borderWidth is given as "3px" so the pixel value read back is exactly 3.
        RoundImageView view = new RoundImageView(context, attrs);
        assertEquals(0xff010203, field(view, "innerColor"));
        assertEquals(0xff040506, field(view, "outerColor"));
        assertEquals(3, field(view, "borderWidth"));
    }

    @Test
    public void roundImageViewKeepsItsLayoutImageSkipsBordersWithoutColoursAndTakesOtherDrawables() throws Exception {
        int[] radius = new int[1];
        // The anonymous subclass records the radius passed to toCircleBitmap during drawing. This
        // is also why field() climbs past classes named after this test.
        RoundImageView view = new RoundImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/icon")
                .addAttribute(R.attr.riv_borderWidth, "3px").build()) {
            @Override
            public Bitmap toCircleBitmap(Bitmap bitmap, int r) {
                radius[0] = r;
                return super.toCircleBitmap(bitmap, r);
            }
        };
        view.layout(0, 0, 100, 100);
        view.draw(canvas(100, 100));
        // A 100 by 100 view with a 3-pixel border but no border colours draws its image at radius
        // 100 / 2 = 50.
        assertEquals(50, radius[0]); // the whole circle: no border to leave room for

        // Replacing the image with a ColorDrawable and then a colour resource must not throw,
        // though neither is a bitmap.
        view.setImageDrawable(new ColorDrawable(Color.RED));
        view.setImageResource(R.color.white);
    }

    @Test
    public void touchViewKeepsItsSizeWhenPutBackOnScreenAndGrowsBackFromTiny() throws Exception {
        // TouchView is built on a started Activity rather than the application context.
        Activity activity = Robolectric.setupActivity(Activity.class);
        TouchView view = new TouchView(activity, null);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // Laying the view out from -30 to 70 puts it partly off the top of the screen. After a tap
        // it must be back on screen at top 10, still 100 tall.
        view.layout(0, -30, 100, 70);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(10, view.getTop());
        assertEquals(100, view.getHeight());

        view.layout(0, 0, 10, 20); // pinched down to a few pixels
        // The shrunken view's ACTION_UP runs on its own daemon thread. The join waits up to 5
        // seconds, so a handler that never returns fails the test instead of hanging it, and the
        // daemon flag lets the JVM exit anyway.
        Thread up = new Thread(() -> view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 5, 0)));
        up.setDaemon(true);
        up.start();
        up.join(5000);
        assertFalse(up.isAlive());
        // From 10 by 20 the view must grow back to at least 50 pixels each way.
        assertTrue(view.getWidth() >= 50 && view.getHeight() >= 50);
    }

    @Test
    public void maxHeightRecyclerViewCapsItsHeight() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.mhv_maxHeight, "100px").build();
        MaxHeightRecyclerView list = new MaxHeightRecyclerView(context, attrs);
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        // Even with an exact 1000-pixel height offered, the list measures no taller than its
        // 100-pixel maximum.
        assertEquals(100, list.getMeasuredHeight());

        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = new View(context);
                // Ten items of at least 50 pixels each ask for 500 pixels, well over the cap.
                item.setMinimumHeight(50);
                return new RecyclerView.ViewHolder(item) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 10;
            }
        });
        // An UNSPECIFIED height is what a scrolling parent passes. The cap must still apply, not
        // only under EXACTLY.
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(100, list.getMeasuredHeight()); // in a scrolling parent too
    }
}
