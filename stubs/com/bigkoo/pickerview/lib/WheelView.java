// Stand-in for Android-PickerView's lib.WheelView (com.bigkoo.pickerview), written from the app's calls and from the
// library's own parts in unnamed/ (WheelHandler, WheelFlingListener, WheelScrollTask, FlingTask, WheelSelectRunnable,
// IndexedSource), which use the short member names below.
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
        void a(int index);
    }

    private static final Timer TIMER = new Timer(true);
    private static final int VISIBLE = 7;

    /** Handler for redraw (1000), settle (2000) and selected (3000) messages. */
    public final Handler b_3 = new WheelHandler(this);
    /** Listener told the index once the wheel settles. */
    public OnItemSelectedListener c_2;
    /** Cyclic (loops past the ends). */
    public boolean q;
    /** Item height in pixels. */
    public float m;
    /** Scroll offset in pixels from the initial item. */
    public volatile int u;
    /** Initial item index. */
    public int v;

    private IndexedSource adapter;
    private TimerTask task;
    private final GestureDetector gestures;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastY;

    public WheelView(Context context) {
        super(context);
        paint.setTextSize(18 * context.getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        m = paint.getTextSize() * 2;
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
        a();
        v = index;
        u = 0;
        invalidate();
    }

    public int getCurrentItem() {
        int n = getItemsCount();
        if (n == 0) return 0;
        int i = v + Math.round(u / m);
        return q ? (i % n + n) % n : Math.max(0, Math.min(n - 1, i));
    }

    /** Stops the running scroll task. */
    public void a() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /** Starts an inertial scroll with the fling velocity (pixels per second). */
    public void a(float velocityY) {
        a();
        task = new WheelScrollTask(this, velocityY);
        TIMER.scheduleAtFixedRate(task, 0, 5);
    }

    /** Scrolls smoothly until an item is centred. */
    public void a(ACTION action) {
        a();
        task = new FlingTask(this, (int) (Math.round(u / m) * m - u));
        TIMER.scheduleAtFixedRate(task, 0, 10);
    }

    /** Tells the listener, a moment later, which item is centred. */
    public void b() {
        if (c_2 != null) postDelayed(new WheelSelectRunnable(this), 200L);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                resolveSize((int) (m * VISIBLE), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = getItemsCount();
        if (n == 0) return;
        int centre = Math.round(u / m);
        float cy = getHeight() / 2f;
        for (int k = centre - VISIBLE / 2 - 1; k <= centre + VISIBLE / 2 + 1; k++) {
            int i = v + k;
            if (q) i = (i % n + n) % n;
            else if (i < 0 || i >= n) continue;
            paint.setColor(k == centre ? 0xff333333 : 0xffaaaaaa);
            canvas.drawText(String.valueOf(adapter.getItem(i)), getWidth() / 2f,
                    cy + k * m - u + paint.getTextSize() / 3, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestures.onTouchEvent(event)) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                a();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                u += (int) (lastY - event.getY());
                lastY = event.getY();
                if (!q) u = (int) Math.max(-v * m, Math.min((getItemsCount() - 1 - v) * m, u));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                a(ACTION.DAGGLE);
        }
        return true;
    }
}
