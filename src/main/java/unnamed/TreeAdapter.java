/*
 * Renders each tree node with the item_tree layout: an expand icon, a label and a "more" button.
 * Recycled rows are reused through a ViewHolder kept in the view's tag, and "more" taps go to an
 * optional listener.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;

import java.util.List;

public class TreeAdapter<T> extends BaseTreeAdapter<T> {

	private OnMoreClickListener moreClickListener;

	final class ViewHolder {
		ImageView iconView;
		TextView labelView;
		ImageView moreView;

		private ViewHolder() {
		}
	}

	public TreeAdapter(ListView lv, Context ctx, List<T> dataRows,
			int defaultExpandLevel) throws IllegalAccessException {
		super(lv, ctx, dataRows, defaultExpandLevel);
	}

	@Override
	public View createItemView(final TreeNode node, int position,
			View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_tree, parent, false);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.id_treenode_icon);
			holder.labelView = (TextView) convertView
					.findViewById(R.id.id_treenode_label);
			holder.moreView = (ImageView) convertView
					.findViewById(R.id.id_treenode_more);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// -1 is what TreeBuilder assigns to leaves; INVISIBLE rather than GONE keeps the icon's
		// space so labels stay aligned.
		if (node.getIcon() == -1) {
			holder.iconView.setVisibility(View.INVISIBLE);
		} else {
			holder.iconView.setVisibility(View.VISIBLE);
			holder.iconView.setImageResource(node.getIcon());
		}
		holder.labelView.setText(node.getLabel());
		// A new listener is set on every bind, so a recycled row reports the node it currently
		// shows. The field is read at click time, so the listener may be set later.
		holder.moreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (moreClickListener != null) {
					moreClickListener.onMoreClick(node);
				}
			}
		});
		return convertView;
	}

	public void setOnMoreClickListener(OnMoreClickListener listener) {
		this.moreClickListener = listener;
	}

	public interface OnMoreClickListener {
		void onMoreClick(TreeNode node);
	}
}
