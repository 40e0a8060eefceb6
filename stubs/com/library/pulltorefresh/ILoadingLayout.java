// Stand-in for the pull-to-refresh library's ILoadingLayout (com.library.pulltorefresh), written from the app's calls.
package com.library.pulltorefresh;

public interface ILoadingLayout {
    void setPullLabel(CharSequence label);

    void setRefreshingLabel(CharSequence label);

    void setReleaseLabel(CharSequence label);
}
