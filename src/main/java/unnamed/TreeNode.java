/*
 * A tree node holds its key, parent key, label and icon, plus links to its parent and children.
 * Root, leaf, depth and parent-expanded state are all derived from those links. Collapsing
 * cascades through the whole subtree, while expanding affects only this node.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * 树结点实体
 */
public class TreeNode {
	/**
	 * 结点元素icon图标
	 */
	private int icon;

	/**
	 * 该结点对应的关键字
	 */
	private String key;

	/**
	 * 父id
	 */
	private String parentKey = "";

	/**
	 * 名称
	 */
	private String label;

	/**
	 * 展开与否
	 */
	private boolean expanded = false;

	/**
	 * 父结点
	 */
	private TreeNode parent;

	/**
	 * 子结点列表
	 */
	private List<TreeNode> children = new ArrayList<TreeNode>();

	public TreeNode() {
	}

	public TreeNode(String key, String parentKey, String label) {
		this.key = key;
		this.parentKey = parentKey;
		this.label = label;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public String getKey() {
		return key;
	}

	public String getParentKey() {
		return parentKey;
	}

	public String getLabel() {
		return label;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setParent(TreeNode parent) {
		this.parent = parent;
	}

	/**
	 * 是否是根结点
	 *
	 * @return true:是
	 */
	public boolean isRoot() {
		// A node is a root when no parent was linked, whatever its parentKey says.
		return parent == null;
	}

	/**
	 * 父结点是否展开
	 *
	 * @return true:是的
	 */
	public boolean isParentExpanded() {
		if (parent == null) {
			return false;
		} else {
			return parent.isExpanded();
		}

	}

	/**
	 * 是否是叶子结点
	 *
	 * @return true:是的
	 */
	public boolean isLeaf() {
		return children.size() == 0;
	}

	/**
	 * 结点所在的深度，便于实现缩进效果
	 *
	 * @return 父结点的深度+1
	 */
	public int getDepth() {
		// Counts links up to the root: a root is 0, its child 1, a grandchild 2.
		return parent == null ? 0 : parent.getDepth() + 1;
	}

	/**
	 * 设置收展状态，折叠时它的孩子也一起折叠
	 *
	 * @param expanded true:展开，false:收起
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		if (!expanded) {
			for (TreeNode child : children) {
				// Expanding is not recursive, so reopening a node shows only its direct children,
				// all collapsed.
				child.setExpanded(expanded);
			}
		}
	}

}
