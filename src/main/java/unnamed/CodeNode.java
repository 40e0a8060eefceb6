package unnamed;

import java.util.List;

/**
 * A class-code tree node holding the code, its display item, the heredity flag and child nodes.
 * The children list stays null until setChildren is called.
 */
public class CodeNode {
	private String code;
	private String item;
	private Boolean heredity;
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
	 * @return the heredity
	 */
	public Boolean getHeredity() {
		return heredity;
	}
	/**
	 * @param heredity the heredity to set
	 */
	public void setHeredity(Boolean heredity) {
		this.heredity = heredity;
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
