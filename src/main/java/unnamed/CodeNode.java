package unnamed;

import java.util.List;

/**
 * A class-code tree node holding the code, its display item, the selected flag and child nodes.
 * The children list stays null until setChildren is called.
 */
public class CodeNode {
	private String code;
	private String item;
	private Boolean selected;
	private List<CodeNode> children;
	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}
	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}
	/**
	 * @return the item
	 */
	public String getItem() {
		return item;
	}
	/**
	 * @param item the item to set
	 */
	public void setItem(String item) {
		this.item = item;
	}
	/**
	 * @return the selected
	 */
	public Boolean getSelected() {
		return selected;
	}
	/**
	 * @param selected the selected to set
	 */
	public void setSelected(Boolean selected) {
		this.selected = selected;
	}
	/**
	 * @return the children
	 */
	public List<CodeNode> getChildren() {
		return children;
	}
	/**
	 * @param children the children to set
	 */
	public void setChildren(List<CodeNode> children) {
		this.children = children;
	}
}
