/*
 * Configures a pull-to-refresh list view so that it refreshes from both the top and the bottom. It
 * also gives the header and the footer their pull, refreshing and release labels, each read from
 * string resources through the stored context. The activity overloads keep the activity too, but
 * every lookup goes through context.
 */
package unnamed;

import android.content.Context;

import com.library.pulltorefresh.ILoadingLayout;
import com.library.pulltorefresh.PullToRefreshBase;
import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

/**
 * Unit: 上拉下拉刷新控件辅助类；
 * <p/>
 * Description: 用于设置和刷新控件相关的操作，如设置刷新提示语等；
 */
public class PullRefreshHelper {

    //region Properties

    private BaseActivity activity;
    private Context context;

    //endregion

    //region Constructor

    public PullRefreshHelper(Context context) {
        // context must be non-null before setupRefreshLabels, because every label is read through
        // its resources.
        this.context = context;
    }

    public PullRefreshHelper(BaseActivity activity) {
        this.activity = activity;
        // BaseActivity is a Context, so the same field serves resource lookups whichever
        // constructor is used.
        this.context = activity;
    }

    //endregion

    //region Related

    public static PullRefreshHelper create(Context context) {
        // Static factory equivalent to the constructor; choosing the BaseActivity overload also
        // records the activity.
        return new PullRefreshHelper(context);
    }

    public static PullRefreshHelper create(BaseActivity activity) {
        return new PullRefreshHelper(activity);
    }

    //endregion

    /**
     * 设置PullToRefresh控件的刷新标签
     *
     * @param lstView
     */
    public void setupRefreshLabels(PullToRefreshListView lstView) {
        // 设置上下拉全部可用
        lstView.setMode(PullToRefreshBase.Mode.BOTH);

        // 设置头部动画条(下拉)
        ILoadingLayout startLabels = lstView
                .getLoadingLayoutProxy(true, false);
        // 下拉刷新标签
        startLabels.setPullLabel(context.getResources().getString(R.string.refresh_down_label));
        // 正在刷新标签
        startLabels.setRefreshingLabel(context.getResources()
                .getString(R.string.refresh_down_refreshing_label));
        // 松开进行刷新标签
        startLabels.setReleaseLabel(context.getResources()
                .getString(R.string.refresh_down_release_label));
        // 底部加载动画条(上拉)
        ILoadingLayout endLabels = lstView.getLoadingLayoutProxy(false, true);
        // 上拉刷新标签
        endLabels.setPullLabel(context.getResources().getString(R.string.refresh_up_label));
        // 正在刷新标签
        endLabels.setRefreshingLabel(context.getResources()
                .getString(R.string.refresh_up_refreshing_label));
        // 松开进行刷新标签
        endLabels.setReleaseLabel(context.getResources()
                .getString(R.string.refresh_up_release_label));
    }
}
