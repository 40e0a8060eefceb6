/*
 * Adapts a tree of annotated entities to a ListView as a flat, indented list. The constructor has
 * TreeBuilder flatten every node depth-first into allNodes and filter the shown subset into
 * visibleNodes. A row click toggles that node, refilters allNodes and redraws, then reports the
 * node to the click callback. getView hands row creation to the subclass and indents the result by
 * depth.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * 树形界面适配器基类
 */
public abstract class BaseTreeAdapter<T> extends BaseAdapter {
	protected Context context;

	protected List<TreeNode> allNodes;
	protected List<TreeNode> visibleNodes;

	protected LayoutInflater inflater;

	private OnItemClickCallback clickListener;
	private OnItemLongClickCallback longClickListener;

	public void setOnItemClickCallback(OnItemClickCallback clickListener) {
		this.clickListener = clickListener;
	}

	/**
	 * 构造方法
	 *
	 * @param ctx                    上下文
	 * @param row                    数据源
	 * @param defaultExpandLevel 默认展开几级树
	 * @throws IllegalAccessException
	 */
	public BaseTreeAdapter(ListView mTree, Context ctx, List<T> row,
                           int defaultExpandLevel) throws IllegalAccessException {
		context = ctx;
		allNodes = TreeBuilder.buildVisibleNodes(row, defaultExpandLevel);
		visibleNodes = TreeBuilder.filterVisible(allNodes);
		inflater = LayoutInflater.from(context);
		mTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
				// After toggling, position still points at the same node: refiltering keeps
				// allNodes order and only adds or removes that node's descendants, which all come
				// after it.
				toggle(position);
				if (clickListener != null) {
					clickListener.onNodeClick(visibleNodes.get(position),
							position);
				}
			}
		});
		mTree.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
				if (longClickListener != null) {
					longClickListener.onNodeLongClick(
							visibleNodes.get(position), position);
				}
				// Returning true consumes the long press, so the short-click listener does not
				// also fire.
				return true;
			}
		});
	}

	/**
	 * 收展某结点。
	 *
	 * @param position
	 */
	public void toggle(int position) {
		TreeNode node = visibleNodes.get(position);
		// Leaves have nothing to show or hide, so toggling them neither changes state nor triggers
		// a redraw.
		if (node == null || node.isLeaf()) {
			return;
		}
		node.setExpanded(!node.isExpanded());
		// 再次启用筛选机制
		visibleNodes = TreeBuilder.filterVisible(allNodes);
		// 重新渲染界面
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return visibleNodes.size();
	}

	@Override
	public Object getItem(int position) {
		return visibleNodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeNode node = visibleNodes.get(position);
		View view = createItemView(node, position, convertView, parent);// 放给抽象方法了
		// For example, depth 2 gives 80 px. This overwrites any padding the subclass set on the
		// row.
		view.setPadding(node.getDepth() * 40, 3, 3, 3);// 添加layout的左边距离，做树结点层级效果，一级是40px
		return view;
	}

	// 由子类创建每一项的视图
	abstract public View createItemView(TreeNode node, int position,
			View convertView, ViewGroup parent);

	public interface OnItemClickCallback {
		void onNodeClick(TreeNode node, int position);
	}

	public interface OnItemLongClickCallback {
		void onNodeLongClick(TreeNode node, int position);
	}
}
