package unnamed;

/**
 * 参数值
 * 
 */
public class ParamEntry {
	/** 标签 */
	private String label;
	/** 值 */
	private String value;
	/** 附加 */
	private String extra;

	/** 获取 标签 */
	public String getLabel() {
		// Fields have no defaults; each getter returns null until its setter has run.
		return label;
	}

	/** 设置 标签 */
	public void setLabel(String label) {
		this.label = label;
	}

	/** 获取 值 */
	public String getValue() {
		return value;
	}

	/** 设置 值 */
	public void setValue(String value) {
		this.value = value;
	}


	/** 设置 附加 */
	public void setExtra(String extra) {
		this.extra = extra;
	}
}
