// Stand-in for Android-PickerView's lib.WheelView (com.bigkoo.pickerview), written from the app's calls and from the
// library's own parts in unnamed/ (WheelHandler, WheelFlingListener, WheelScrollTask, FlingTask, WheelSelectRunnable,
// IndexedSource), which use the members below.
package com.bigkoo.pickerview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.FlingTask;
import unnamed.IndexedSource;
import unnamed.WheelFlingListener;
import unnamed.WheelHandler;
import unnamed.WheelScrollTask;
import unnamed.WheelSelectRunnable;

public class WheelView extends View {

    public enum ACTION { FLING, DAGGLE }

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    private static final Timer TIMER = new Timer(true);
    private static final int VISIBLE_ITEMS = 7;

    /** Handler for redraw (1000), settle (2000) and selected (3000) messages. */
    public final Handler handler = new WheelHandler(this);
    /** Listener told the index once the wheel settles. */
    public OnItemSelectedListener onItemSelectedListener;
    /** Cyclic (loops past the ends). */
    public boolean isLoop;
    /** Item height in pixels. */
    public float itemHeight;
    /** Scroll offset in pixels from the initial item. */
    public volatile int totalScrollY;
    /** Initial item index. */
    public int initPosition;

    private IndexedSource adapter;
    private TimerTask task;
    private final GestureDetector gestures;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastY;

    public WheelView(Context context) {
        super(context);
        paint.setTextSize(18 * context.getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        itemHeight = paint.getTextSize() * 2;
        gestures = new GestureDetector(context, new WheelFlingListener(this));
    }

    public void setAdapter(IndexedSource adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public int getItemsCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    public void setCurrentItem(int index) {
        cancelFuture();
        initPosition = index;
        totalScrollY = 0;
        invalidate();
    }

    public int getCurrentItem() {
        int n = getItemsCount();
        if (n == 0) return 0;
        int i = initPosition + Math.round(totalScrollY / itemHeight);
        return isLoop ? (i % n + n) % n : Math.max(0, Math.min(n - 1, i));
    }

    /** Stops the running scroll task. */
    public void cancelFuture() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /** Starts an inertial scroll with the fling velocity (pixels per second). */
    public void scrollBy(float velocityY) {
        cancelFuture();
        task = new WheelScrollTask(this, velocityY);
        TIMER.scheduleAtFixedRate(task, 0, 5);
    }

    /** Scrolls smoothly until an item is centred. */
    public void smoothScroll(ACTION action) {
        cancelFuture();
        task = new FlingTask(this, (int) (Math.round(totalScrollY / itemHeight) * itemHeight - totalScrollY));
        TIMER.scheduleAtFixedRate(task, 0, 10);
    }

    /** Tells the listener, a moment later, which item is centred. */
    public void onItemSelected() {
        if (onItemSelectedListener != null) postDelayed(new WheelSelectRunnable(this), 200L);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                resolveSize((int) (itemHeight * VISIBLE_ITEMS), heightSpec));
    }

    /**
     * Draws plain centred numbers in two colours only, with no divider lines or curved scaling of
     * the items, unlike the library's wheel.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int n = getItemsCount();
        if (n == 0) return;
        int centre = Math.round(totalScrollY / itemHeight);
        float cy = getHeight() / 2f;
        for (int k = centre - VISIBLE_ITEMS / 2 - 1; k <= centre + VISIBLE_ITEMS / 2 + 1; k++) {
            int i = initPosition + k;
            if (isLoop) i = (i % n + n) % n;
            else if (i < 0 || i >= n) continue;
            paint.setColor(k == centre ? 0xff333333 : 0xffaaaaaa);
            canvas.drawText(String.valueOf(adapter.getItem(i)), getWidth() / 2f,
                    cy + k * itemHeight - totalScrollY + paint.getTextSize() / 3, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestures.onTouchEvent(event)) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelFuture();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                totalScrollY += (int) (lastY - event.getY());
                lastY = event.getY();
                if (!isLoop) totalScrollY = (int) Math.max(-initPosition * itemHeight, Math.min((getItemsCount() - 1 - initPosition) * itemHeight, totalScrollY));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                smoothScroll(ACTION.DAGGLE);
        }
        return true;
    }
}
