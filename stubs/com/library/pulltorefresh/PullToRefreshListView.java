// Stand-in for the pull-to-refresh library's PullToRefreshListView (com.library.pulltorefresh), written from the app's calls.
// The labels sit in the list as header and footer rows, so item positions start at 1 (callers use position-1).
package com.library.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context);
        FrameLayout top = new FrameLayout(context), bottom = new FrameLayout(context);
        top.addView(header.view);
        bottom.addView(footer.view);
        list.addHeaderView(top, null, false);
        list.addFooterView(bottom, null, false);
        return list;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }
}
