/*
 * Holds a display name, a column and a sort State, and turns the state into the text "asc",
 * "desc", or "" for any other state.
 */
package unnamed;

import com.zenritor.bigdata.android.model.entity.State;

/**
 * 排序参照
 * 
 */
public class SortSpec {
	/** 名称 */
	private String name;
	private String column;
	/** 排序状态 */
	private State sortOrder;

	/**
	 * Leaves sortOrder null; setSortOrder must be called before getOrderText, because a switch on
	 * a null enum throws NullPointerException.
	 */
	public SortSpec() {
	}

	public SortSpec(String name, String column) {
		this.name = name;
		this.column = column;
		// Starts in DEFAULT, which getOrderText maps to "".
		this.sortOrder = State.DEFAULT;
	}

	public String getName() {
		return name;
	}

	public State getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(State sortOrder) {
		this.sortOrder = sortOrder;
	}


	public String getOrderText() {
		String text;
		switch (this.sortOrder) {
		case ASC:
			text = "asc";
			break;
		case DESC:
			text = "desc";
			break;
		default:
			text = "";
			break;
		}

		return text;
	}
}
