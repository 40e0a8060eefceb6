/*
 * Inflates a list item layout once, stores itself as the root view's tag and caches child views by
 * id. When the list hands back a recycled convertView, both the view and its child lookups are
 * reused. The setters fetch a child through that cache and cast it to the widget type they need.
 */
package unnamed;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * 列表项的通用ViewHolder，缓存项内的子View
 */
public class ViewHolder {

    private final SparseArray<View> views = new SparseArray<View>();
    private final View rootView;

    private ViewHolder(Context context, int layoutId, ViewGroup parent) {
        rootView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        rootView.setTag(this);
    }

    public static ViewHolder getViewHolder(Context context, View convertView, int layoutId, ViewGroup parent, int position) {
        if (convertView == null) {
            return new ViewHolder(context, layoutId, parent);
        }
        // A recycled view must come from this class, or its tag fails the cast.
        return (ViewHolder) convertView.getTag();
    }

    public View getRootView() {
        return rootView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = rootView.findViewById(viewId);
            // A null result for an id missing from the layout is stored, but it reads back as
            // absent, so that id is searched again on every call.
            views.put(viewId, view);
        }
        // Unchecked cast: a caller expecting the wrong view type gets a ClassCastException at its
        // own assignment.
        return (T) view;
    }

    public void setText(int viewId, String text) {
        TextView textView = getView(viewId);
        textView.setText(text);
    }

    public void setSpannedText(int viewId, CharSequence text) {
        TextView textView = getView(viewId);
        textView.setText(text);
    }

    public void setHtml(int viewId, String html) {
        WebView webView = getView(viewId);
        // The HTML is first passed through StringUtils.toHtmlScript; a null encoding means the
        // data is not base64.
        webView.loadData(StringUtils.toHtmlScript(html), "text/html; charset=UTF-8", null);
    }
}
