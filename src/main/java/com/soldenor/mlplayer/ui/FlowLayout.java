/*
 * Arranges child views left to right and wraps them onto a new row when the next child would pass
 * the content width. Spacing and an optional row limit come from XML attributes. onMeasure
 * measures every child and adds up row widths and heights to size the layout. onLayout then
 * regroups the already measured children into rows and places them from the top-left padding
 * corner. Both passes cast child params to MarginLayoutParams, which the generateLayoutParams
 * overrides guarantee.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.soldenor.wdxuexi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName FlowLayout
 * @Description 流式布局
 */
public class FlowLayout extends ViewGroup {
    /**
     * Gap in pixels added under a row before the next row starts. Read from XML and 0 when unset.
     */
    int verticalSpacing = 0; // 垂直间距
    /**
     * Gap in pixels added after each child, including the last child of a row, in both the measure
     * and the layout passes.
     */
    int horizontalSpacing = 0; // 水平间距
    /**
     * Row limit read only by onMeasure; -1 means no limit.
     */
    int maxLines = -1; // 最大行数

    public FlowLayout(Context context) {
        this(context,null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attributes come from the tag_layout styleable; getDimension gives pixels, which are
        // truncated to int.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.tag_layout,defStyleAttr,0);
        verticalSpacing = (int) a.getDimension(R.styleable.tag_layout_tag_verticalSpacing,0); // 垂直间距
        horizontalSpacing = (int) a.getDimension(R.styleable.tag_layout_tag_horizontalSpacing,0); // 水平间距
        maxLines = a.getInt(R.styleable.tag_layout_tag_maxLines,-1); // 最大行数
        a.recycle();
    }

    /**
     * Replaces all children with one new view per adapter position, built without a recycled view.
     * Nothing here listens to the adapter, so call this again after its data changes.
     */
    public void setAdapter(BaseAdapter adapter) {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            View child = adapter.getView(i,null,this);
            addView(child);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 自定义layout 自己完成对子view的测量 自己完成自己大小的确认
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthModel = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // 孩子数量
        int childCount = getChildCount();

        // 循环测量

        // 已经占用的空间
        int width = 0;
        int height = 0;

        int lineWidth = 0; // 当前行已经占用的宽度
        int lineHeight = 0; // 当前行的高度
        int lines = 1; // 记录总行数

        // Example with content width 300, horizontalSpacing 10 and three 100-wide children:
        // 0+100+10 fits, so lineWidth becomes 110. Then 110+110 fits, so it becomes 220. Then
        // 220+110 = 330 exceeds 300, so the third child starts a new row with lineWidth 110.
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // measureChild accounts for this layout's padding but not for child margins, so the
            // margins are added by hand below.
            measureChild(child,widthMeasureSpec,heightMeasureSpec);  // 此时已经知道控件大小
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            if ((lineWidth + childWidth + horizontalSpacing) > (widthSize - getPaddingLeft() - getPaddingRight())) {// 换行
                // 判断是否超出最大行数
                if (maxLines != -1 && lines >= maxLines) {
                    // 不在继续 完成测量
                    height += lineHeight;
                    // At the row limit the current row's height is added and the loop ends. The
                    // remaining children, and the last-child step below, are skipped, so the
                    // height covers at most maxLines rows.
                    break;
                }
                // The finished row's width counts toward the widest row before this child opens
                // the next row.
                width = Math.max(width, lineWidth);
                height += (lineHeight + verticalSpacing);
                lineHeight = childHeight;
                lineWidth = childWidth + horizontalSpacing;
                lines++;
            } else{ // 不换行
                lineWidth += (childWidth + horizontalSpacing);
                lineHeight = Math.max(lineHeight, childHeight);
            }
            // 最后一个控件
            if (i == childCount - 1) {
                // Rows are only flushed on a wrap, so the last child must close the final row
                // here. With no children, width and height stay 0 and only padding remains.
                width = Math.max(lineWidth, width);
                height += lineHeight;
            }
        }

        // 判断主要摆放方式
        if (widthModel != MeasureSpec.EXACTLY) {
            // 此时由自己出控件大小
            widthSize = width + getPaddingLeft() + getPaddingRight();
        }
        // Under AT_MOST or UNSPECIFIED each dimension comes from the rows plus padding. The widest
        // row includes the trailing horizontalSpacing of its last child.
        if (heightMode != MeasureSpec.EXACTLY) {
            height = height + getPaddingTop() + getPaddingBottom();
            heightSize = height;
        }

        // An EXACTLY dimension keeps the parent's size as given.
        setMeasuredDimension(widthSize,heightSize);
    }

    // 每个行view构成的集合
    private List<List<View>> lineViews = new ArrayList<>();
    // 行高
    private List<Integer> lineHeights = new ArrayList<>();

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rows are rebuilt on every layout pass, so the lists from the previous pass are cleared
        // first.
        lineViews.clear();
        lineHeights.clear();
        int width = getWidth();
        List<View> views = new ArrayList<>();

        // 孩子数量
        int childCount = getChildCount();
        View child;
        int lineWidth = 0; // 当前行已经使用宽度
        int lineHeight = 0;

        for (int i = 0; i < childCount; i++) {
            child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Row breaks are recomputed from the measured sizes, using the same
            // width-plus-margins-plus-spacing rule as onMeasure.
            if ((childWidth + lineWidth + lp.leftMargin + lp.rightMargin + horizontalSpacing)> (width - getPaddingLeft() - getPaddingRight())) {// 需要换行
                // The open row is stored before this child starts a new one. If the very first
                // child is too wide, an empty row of height 0 is stored ahead of it.
                lineHeights.add(lineHeight);

                lineViews.add(views);
                lineHeight = childHeight + lp.topMargin + lp.bottomMargin;
                views = new ArrayList<>();
                lineWidth = 0;
            } // 不用换行
            lineWidth = lineWidth + childWidth + lp.leftMargin + lp.rightMargin + horizontalSpacing;
            lineHeight = Math.max(lineHeight, childHeight + lp.topMargin + lp.bottomMargin);
            views.add(child);
        }

        // The row still open after the loop is stored here; with no children this is one empty
        // row.
        lineHeights.add(lineHeight);
        lineViews.add(views);

        int left = getPaddingLeft();
        int top = getPaddingTop();

        int lineNum = lineViews.size(); // 几行

        for (int i = 0; i < lineNum; i++) {
            views = lineViews.get(i);
            lineHeight = lineHeights.get(i);
            for (int j = 0; j < views.size(); j++) {
                child = views.get(j);

                // GONE children are not placed and do not advance left, though they still took
                // part in the row split above.
                if (child.getVisibility() == View.GONE) {
                    continue;
                }

                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                // Each child sits at the running x plus its left margin and at the row top plus
                // its top margin, so rows are top-aligned.
                int lc = left + lp.leftMargin;
                int tc = top + lp.topMargin;
                int rc = lc + child.getMeasuredWidth();
                int bc = tc + child.getMeasuredHeight();
                child.layout(lc, tc, rc, bc);

                left += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin + horizontalSpacing;
            }
            left = getPaddingLeft();
            // The next row starts below this row's tallest child plus verticalSpacing.
            top += lineHeight + verticalSpacing;
        }
    }

    /*
     * 返回与当前ViewGroup对应的LayoutParams对象
     * 在addView中调用
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children from XML get MarginLayoutParams, so layout_margin values are read and the casts
        // in onMeasure and onLayout succeed.
        return new MarginLayoutParams(getContext(),attrs);
    }

    // 代码中添加、未带 MarginLayoutParams 的子控件
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params get wrap_content in both directions and zero margins.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // Params of another type are converted, keeping width and height with margins of 0.
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Returning false for other types makes ViewGroup convert them through
        // generateLayoutParams(LayoutParams).
        return p instanceof MarginLayoutParams;
    }
}
