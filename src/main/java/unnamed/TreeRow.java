/*
 * Sample entity whose three annotated String fields supply a node's key, parent key and label when
 * TreeBuilder reads them reflectively.
 */
package unnamed;

/**
 * 行实体 1. 字段名称可以任意更改，支持对象类型String 2. key值、父key值、名称为三个必须字段 3.
 * 独立于TreeView进行使用，不继承其他任何类
 */
public class TreeRow {

	/**
	 * 自己的key值
	 */
	@NodeKey
	private String key;

	/**
	 * 父结点的key值
	 */
	@NodeParentKey
	private String parentKey;

	/**
	 * 该结点的名称，这个是要在TextView上面展示的
	 */
	@NodeLabel
	private String label;

	public void setKey(String key) {
		this.key = key;
	}

	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
