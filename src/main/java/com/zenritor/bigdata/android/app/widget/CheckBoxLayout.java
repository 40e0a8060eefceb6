/*
 * Lays children out left to right in rows, starting a new row when the next child would go past
 * the available width. The two static helpers do the work and are shared with FlowRadioGroup.
 * measureFlow measures every visible child and sums the rows. layoutFlow repeats the same wrap
 * test with the measured sizes to place the children. Both cast child params to
 * MarginLayoutParams, which the layout-params overrides here ensure every child has.
 */
package com.zenritor.bigdata.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自动换行的布局：子View从左到右排列，一行放不下时换到下一行
 */
public class CheckBoxLayout extends ViewGroup {

    public CheckBoxLayout(Context context) {
        super(context);
    }

    public CheckBoxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = measureFlow(this, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size[0], size[1]);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutFlow(this, r - l);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Params of any other type are converted through generateLayoutParams(LayoutParams), which
        // keeps the cast in measureFlow valid.
        return p instanceof MarginLayoutParams;
    }

    /**
     * Measures the children of a group whose children carry MarginLayoutParams and returns the
     * group's {width, height}: the widest row and the sum of the row heights, plus padding.
     */
    static int[] measureFlow(ViewGroup group, int widthMeasureSpec, int heightMeasureSpec) {
        int paddingH = group.getPaddingLeft() + group.getPaddingRight();
        int paddingV = group.getPaddingTop() + group.getPaddingBottom();
        // With an UNSPECIFIED width there is no limit, so all children stay on one row.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        int lineWidth = 0, lineHeight = 0, width = 0, height = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // GONE children take no space; INVISIBLE ones still do.
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            // Each child gets the parent's spec minus padding and its own margins, so a
            // MATCH_PARENT child fills the inner width.
            child.measure(getChildMeasureSpec(widthMeasureSpec, paddingH + lp.leftMargin + lp.rightMargin, lp.width),
                    getChildMeasureSpec(heightMeasureSpec, paddingV + lp.topMargin + lp.bottomMargin, lp.height));
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The lineWidth > 0 test puts a child wider than maxWidth on the current empty row
            // instead of leaving an empty row before it. Example: maxWidth 300 and widths 120,
            // 120, 120 give rows of 240 and 120, so the width is 240 and the height is the two row
            // heights, each plus padding.
            if (lineWidth > 0 && lineWidth + w > maxWidth) {
                width = Math.max(width, lineWidth);
                height += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += w;
            lineHeight = Math.max(lineHeight, h);
        }
        // The last row is closed here, because the loop only closes a row when the next one
        // starts.
        width = Math.max(width, lineWidth) + paddingH;
        height += lineHeight + paddingV;
        // resolveSize keeps an EXACTLY size and caps the result at an AT_MOST size.
        return new int[]{resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec)};
    }

    /**
     * Places the measured children row by row, wrapping where measureFlow wrapped.
     */
    static void layoutFlow(ViewGroup group, int width) {
        int left = group.getPaddingLeft();
        // x + w > right is the same test as lineWidth + w > maxWidth in measureFlow, because x
        // starts at paddingLeft. The rows match only while the laid-out width equals the measured
        // width.
        int right = width - group.getPaddingRight();
        int x = left, y = group.getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (x > left && x + w > right) {
                x = left;
                y += lineHeight;
                lineHeight = 0;
            }
            // The child's box sits inside its margins, at the size that was measured, not a
            // recomputed one.
            child.layout(x + lp.leftMargin, y + lp.topMargin,
                    x + lp.leftMargin + child.getMeasuredWidth(), y + lp.topMargin + child.getMeasuredHeight());
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
