/*
 * A HorizontalScrollView that works with ProductMultiCompareActivity. On touch down it records
 * itself in the activity's horizontalScroll field, and while it is that field it passes each
 * scroll change to the activity's syncScroll. In any other context it behaves as a plain
 * HorizontalScrollView.
 */
package com.zenritor.bigdata.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.zenritor.bigdata.android.app.activity.ProductMultiCompareActivity;

/**
 * 产品对比页的横向滚动列：被触摸的一列带动其余各列同步滚动
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The touched view becomes the one that drives the others.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && getContext() instanceof ProductMultiCompareActivity) {
            ((ProductMultiCompareActivity) getContext()).horizontalScroll = this;
        }
        // The event is passed on unchanged; recording the view does not consume it.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base scroll handling runs before the positions are handed on.
        super.onScrollChanged(l, t, oldl, oldt);
        // Only the driving view syncs, so the others' smooth scrolls do not echo back.
        if (getContext() instanceof ProductMultiCompareActivity) {
            ProductMultiCompareActivity activity = (ProductMultiCompareActivity) getContext();
            if (activity.horizontalScroll == this) {
                activity.syncScroll(l, t, oldl, oldt);
            }
        }
    }
}
