// Stand-in for the pull-to-refresh library's PullToRefreshBase (com.library.pulltorefresh), written from the app's calls.
// A vertical layout around the refreshable view: a drag down at its top (or up at its bottom) past a threshold,
// then release, shows the refreshing label and calls the listener; onRefreshComplete() ends it.
// The default mode is BOTH (no ptrMode attribute is read), so every screen's pull-up listener works.
package com.library.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tracks a vertical drag in dispatchTouchEvent and swaps the header or footer text; unlike the
 * library, which intercepts a pull and moves its layout, it never consumes an event, so the child
 * view still gets every touch.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Only two modes exist here, while the library's Mode has more values, DISABLED among them.
     */
    public enum Mode { PULL_DOWN_TO_REFRESH, BOTH }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** One label row (header or footer) with its three texts. */
    static final class LoadingLayout {
        final TextView view;
        CharSequence pull = "Pull to refresh", release = "Release to refresh", refreshing = "Loading...";

        LoadingLayout(Context context) {
            view = new TextView(context);
            view.setGravity(android.view.Gravity.CENTER);
            view.setPadding(0, 20, 0, 20);
            view.setVisibility(GONE);
        }

        void show(CharSequence text) {
            view.setText(text);
            view.setVisibility(text == null ? GONE : VISIBLE);
        }
    }

    final LoadingLayout header, footer;
    private final T refreshableView;
    private Mode mode = Mode.BOTH;
    private OnRefreshListener2<T> listener;
    private boolean refreshing;
    private float downY;
    private int pulling; // 0 none, 1 down at the start, -1 up at the end
    private final float threshold;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        threshold = 50 * context.getResources().getDisplayMetrics().density;
        header = new LoadingLayout(context);
        footer = new LoadingLayout(context);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    public final ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
        return new ILoadingLayout() {
            public void setPullLabel(CharSequence label) {
                if (includeStart) header.pull = label;
                if (includeEnd) footer.pull = label;
            }

            public void setRefreshingLabel(CharSequence label) {
                if (includeStart) header.refreshing = label;
                if (includeEnd) footer.refreshing = label;
            }

            public void setReleaseLabel(CharSequence label) {
                if (includeStart) header.release = label;
                if (includeEnd) footer.release = label;
            }
        };
    }

    /**
     * Hides both labels at once, while the library scrolls its header or footer back smoothly.
     */
    public final void onRefreshComplete() {
        refreshing = false;
        header.show(null);
        footer.show(null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (refreshing) break;
                if (dy > 0 && !refreshableView.canScrollVertically(-1)) pulling = 1;
                else if (dy < 0 && mode == Mode.BOTH && !refreshableView.canScrollVertically(1)) pulling = -1;
                else pulling = 0;
                LoadingLayout shown = pulling == 1 ? header : footer;
                (pulling == 1 ? footer : header).show(null);
                shown.show(pulling == 0 ? null : Math.abs(dy) > threshold ? shown.release : shown.pull);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling != 0 && !refreshing && Math.abs(dy) > threshold
                        && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    refreshing = true;
                    LoadingLayout l = pulling == 1 ? header : footer;
                    l.show(l.refreshing);
                    if (listener != null) {
                        if (pulling == 1) listener.onPullDownToRefresh(this);
                        else listener.onPullUpToRefresh(this);
                    }
                } else if (!refreshing) {
                    onRefreshComplete();
                }
                pulling = 0;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
