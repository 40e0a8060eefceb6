/*
 * Turns a list of entities into linked TreeNodes by reading their NodeKey, NodeParentKey and
 * NodeLabel fields reflectively. A node whose parent key equals another node's key is linked as
 * its child, and the forest is flattened depth-first from the roots. filterVisible then derives
 * the displayed subset from that flat list and refreshes the icons of the nodes it keeps;
 * BaseTreeAdapter calls it after every toggle.
 */
package unnamed;

import com.zenritor.bigdata.android.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 树结点建造者
 */
public class TreeBuilder {

	/**
	 * 构建树结点列表
	 *
	 * @param row            实体列表,必须
	 * @param defaultExpandLevel 默认展开层级
	 *
	 *                       <OL>
	 *                       <LI>第一步：建立无序的树结点，所有结点挂在同一个list链表上
	 *                       <LI>第二步：找到所有的根结点
	 *                       <LI>第三步：递归所有孩子，把层级不大于defaultExpandLevel的全部展开
	 * @return
	 * @throws IllegalAccessException
	 */
	public static <T> List<TreeNode> buildVisibleNodes(List<T> row,
                                                       int defaultExpandLevel) throws IllegalAccessException {
		// The returned list holds every node in depth-first order, not only the visible ones;
		// filterVisible narrows it.
		List<TreeNode> result = new ArrayList<TreeNode>();
		List<TreeNode> nodes = buildNodes(row);
		List<TreeNode> rootNodes = selectRoots(nodes);
		for (TreeNode node : rootNodes) {
			addNode(result, node, defaultExpandLevel, 1);
		}
		return result;
	}

	/**
	 * 构建nodes
	 */
	private static <T> List<TreeNode> buildNodes(List<T> row)
			throws IllegalAccessException {
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		// 第一步：根据注解读取每个实体的key、父key和名称，生成结点
		for (T entity : row) {
			// Only fields declared on the entity's own class are seen, and annotated fields must
			// hold Strings or the cast fails.
			Field[] fields = entity.getClass().getDeclaredFields();
			String key = null;
			String parentKey = null;
			String label = null;
			for (Field f : fields) {
				NodeKey keyAnnotation = f.getAnnotation(NodeKey.class);
				if (keyAnnotation != null) {
					f.setAccessible(true);
					key = (String) f.get(entity);
				}
				NodeParentKey parentKeyAnnotation = f.getAnnotation(NodeParentKey.class);
				if (parentKeyAnnotation != null) {
					f.setAccessible(true);
					parentKey = (String) f.get(entity);
				}
				NodeLabel labelAnnotation = f.getAnnotation(NodeLabel.class);
				if (labelAnnotation != null) {
					f.setAccessible(true);
					label = (String) f.get(entity);
				}
				// Scanning stops once all three values are found; a missing annotation leaves its
				// value null.
				if (key != null && parentKey != null && label != null) {
					break;
				}
			}
			TreeNode main = new TreeNode(key, parentKey, label);
			nodes.add(main);
		}
		// 第二步：建立父子关系
		for (int i = 0; i < nodes.size(); i++) {
			TreeNode main = nodes.get(i);
			for (int j = i + 1; j < nodes.size(); j++) {
				TreeNode deputy = nodes.get(j);
				if (main.getKey().equals(deputy.getParentKey())) {
					main.getChildren().add(deputy);
					deputy.setParent(main);
					continue;
				}
				if (main.getParentKey().equals(deputy.getKey())) {
					deputy.getChildren().add(main);
					main.setParent(deputy);
					continue;
				}
			}
		}
		// 第三步：为每个元素选择合适的图标
		for (TreeNode node : nodes) {
			setNodeIcon(node);
		}
		return nodes;
	}

	/**
	 * 依赖buildNodes执行，筛选出所有根结点
	 *
	 * @param nodes
	 * @return
	 */
	private static List<TreeNode> selectRoots(List<TreeNode> nodes) {
		List<TreeNode> root = new ArrayList<TreeNode>();
		for (TreeNode node : nodes) {
			if (node.isRoot()) {
				root.add(node);
			}
		}
		return root;
	}

	/**
	 * 根据defaultExpandLevel规则将node添加到list列表中，递归把所有子节点添加到result中
	 *
	 */
	private static void addNode(List<TreeNode> result, TreeNode rootNode,
                                int defaultExpandLevel, int currentLevel) {
		result.add(rootNode);
		// Roots are level 1. For example, defaultExpandLevel 2 expands roots and their children,
		// so grandchildren show; 0 expands nothing and only roots show.
		if (defaultExpandLevel >= currentLevel) {
			rootNode.setExpanded(true);
		}
		if (rootNode.isLeaf()) {
			return;
		}
		for (int i = 0; i < rootNode.getChildren().size(); i++) {
			addNode(result, rootNode.getChildren().get(i), defaultExpandLevel,
					currentLevel + 1);
		}
	}

	/**
	 * 给出当前树结点实现用的图标
	 *
	 * @param node
	 */
	private static void setNodeIcon(TreeNode node) {
		// At build time no node is expanded yet, so every parent first gets ic_tree_ec until
		// filterVisible reassigns its icon.
		if (node.getChildren().size() > 0 && node.isExpanded()) {
			node.setIcon(R.drawable.ic_tree_ex);
		} else if (node.getChildren().size() > 0 && !node.isExpanded()) {
			node.setIcon(R.drawable.ic_tree_ec);
		} else {
			node.setIcon(-1);
		}
	}

	/**
	 * 筛选可见的列表
	 *
	 * @param result
	 * @return
	 */
	public static List<TreeNode> filterVisible(List<TreeNode> result) {
		List<TreeNode> r = new ArrayList<TreeNode>();
		for (TreeNode node : result) {
			// Checking only the parent is enough because collapsing cascades to all descendants,
			// and only visible nodes get expanded, so an expanded parent implies expanded
			// ancestors.
			if (node.isRoot() || node.isParentExpanded()) {
				setNodeIcon(node);
				r.add(node);
			}
		}
		return r;
	}
}
