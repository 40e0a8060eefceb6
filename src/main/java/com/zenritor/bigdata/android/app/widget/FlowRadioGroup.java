/*
 * A RadioGroup that is measured and laid out by CheckBoxLayout's static flow helpers, so its
 * buttons wrap into rows while RadioGroup still keeps a single button checked. RadioGroup's own
 * LayoutParams extend MarginLayoutParams, which the helpers' cast needs.
 */
package com.zenritor.bigdata.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * 自动换行的RadioGroup：按钮放不下时换行，单选由RadioGroup处理
 */
public class FlowRadioGroup extends RadioGroup {

    public FlowRadioGroup(Context context) {
        super(context);
    }

    public FlowRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = CheckBoxLayout.measureFlow(this, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size[0], size[1]);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        CheckBoxLayout.layoutFlow(this, r - l);
    }
}
