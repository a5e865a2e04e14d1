/*
 * A NumberPicker restyled with defaults that XML can override: range 1 to 10, value 1, white
 * background, transparent divider, black 20-pixel text, no wrapping and no focus. Colors and text
 * size reach the wheel by writing NumberPicker's private fields mInputText, mSelectionDivider and
 * mSelectorWheelPaint through reflection. If a field cannot be found or written, the stack trace
 * is printed and that setting is skipped. Text color and size are cached in fields and pushed to
 * both the wheel paint and the inner EditText by applyTextStyle.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.soldenor.wdxuexi.R;

import java.lang.reflect.Field;

public class MaterialNumberPicker extends NumberPicker {

    public static class Builder {

    }

    private Builder builder;
    private boolean focusable;
    private float textSize;
    private int textColor;
    private int separatorColor;

    public MaterialNumberPicker(Context context) {

        super(context);
        initDefaults();
    }

    public MaterialNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
        // Only attributes present in XML are visited, in index order, each applied on top of the
        // defaults already set.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MaterialNumberPicker);
        for (int i = 0; i < typedArray.getIndexCount(); i++) {
            int index = typedArray.getIndex(i);
            if (index == R.styleable.MaterialNumberPicker_mnp_minValue) { // min
                setMinValue(typedArray.getInt(index, 1));

            } else if (index == R.styleable.MaterialNumberPicker_mnp_maxValue) { // max
                setMaxValue(typedArray.getInt(index, 10));

            } else if (index == R.styleable.MaterialNumberPicker_mnp_value) { // value
                setValue(typedArray.getInt(index, 1));

            } else if (index == R.styleable.MaterialNumberPicker_mnp_textSize) { // text size
                // getDimension returns pixels, and setTextSize here treats its argument as a pixel
                // size.
                setTextSize(typedArray.getDimension(index, 20));

            } else if (index == R.styleable.MaterialNumberPicker_mnp_textColor) { // text color
                setTextColor(typedArray.getColor(index, Color.BLACK));

            } else if (index == R.styleable.MaterialNumberPicker_mnp_separatorColor) { // separator color
                setSeparatorColor(typedArray.getColor(index, Color.TRANSPARENT));
            } else if (index == R.styleable.MaterialNumberPicker_mnp_backgroundColor) { // background
                setBackgroundColor(typedArray.getColor(index, Color.WHITE));
            } else if (index == R.styleable.MaterialNumberPicker_mnp_focusability) { // focusable
                // true lets the inner EditText take focus; false blocks it.
                setFocusability(typedArray.getBoolean(index, false));

            } else if (index == R.styleable.MaterialNumberPicker_mnp_wrapSelectorWheel) { // wrap selector wheel
                setWrapSelectorWheel(typedArray.getBoolean(index, false));

            }
        }
        setValue(typedArray.getInt(R.styleable.MaterialNumberPicker_mnp_value, getValue())); // value 在 min、max 之后再设一次，否则被默认范围截断
        typedArray.recycle();
    }

    public final Builder getBuilder() {

        return this.builder;
    }

    /**
     * Returns the cached value from setTextColor, not a color read back from the picker.
     */
    @Override
    public int getTextColor() {
        return textColor;
    }

    public int getSeparatorColor() {
        return separatorColor;
    }

    /**
     * Defaults are set before any attribute is read, so XML values override them. The range is set
     * before the value because NumberPicker clamps the value to the current range.
     */
    private void initDefaults() {
        setMinValue(1);
        setMaxValue(10);
        setValue(1);
        setBackgroundColor(Color.WHITE);
        setSeparatorColor(Color.TRANSPARENT);
        setTextColor(Color.BLACK);
        setTextSize(20);
        setWrapSelectorWheel(false);
        setFocusability(false);
        // Replacing the inner EditText's filters with an empty array removes whatever filters
        // NumberPicker set on typed input.
        try {
            Field inputText = NumberPicker.class.getDeclaredField("mInputText");
            inputText.setAccessible(true);
            EditText editText = (EditText) inputText.get(this);
            editText.setFilters(new InputFilter[0]);

        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void setSeparatorColor(int separatorColor) {
        this.separatorColor = separatorColor;
        // The divider field is found by name among the declared fields and replaced with a plain
        // color drawable; the loop stops at the first match.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(separatorColor);
                    pf.set(this, colorDrawable);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    @Override
    public void setTextColor(int textColor) {

        this.textColor = textColor;
        applyTextStyle();
    }

    @Override
    public void setTextSize(float textSize) {

        this.textSize = textSize;
        applyTextStyle();
    }

    /**
     * The wheel paint takes a pixel size while EditText.setTextSize takes sp, so the size is
     * converted. For example, 40 px at scaledDensity 2 becomes 20 sp.
     */
    private void applyTextStyle() {
        // Only the first EditText child that styles without error is used. With no EditText child,
        // the values stay cached only.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = NumberPicker.class.getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(this)).setColor(textColor);
                    ((Paint) selectorWheelPaintField.get(this)).setTextSize(textSize);
                    ((EditText) child).setTextColor(textColor);
                    ((EditText) child).setTextSize(pxToSp(getContext(), textSize));
                    // Redraws the wheel with the updated paint.
                    invalidate();

                    return;
                } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setFocusability(boolean focusable) {

        this.focusable = focusable;
        // Blocking descendants keeps the inner EditText from gaining focus.
        setDescendantFocusability(focusable ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    private float pxToSp(Context context, float pixelValue) {

        // Divides by scaledDensity, which includes the user's font scale.
        return (pixelValue / context.getResources().getDisplayMetrics().scaledDensity);
    }

}
