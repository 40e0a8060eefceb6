/*
 * Carries one product parsed from JSON by ProductRepository.parseProductInfo, which fills it
 * through the setters and reads it back through the getters. Every String field is null until its
 * setter runs. The parser passes empty text instead of null, so a parsed instance holds "" for
 * absent values. The four array fields hold semicolon-separated lists that are already split, and
 * functional parameters build up in a list one key/value object at a time. setLineGbyn is the one
 * setter that changes its input instead of storing it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds one product as filled by ProductRepository.parseProductInfo. Fields are null until set.
 * funParams starts as an empty list.
 */
public class ProductInfo {
	/**
	 * Primitive, so it reads 0 before setCompId runs, and also when the parser's optInt finds no
	 * compId.
	 */
	private int compId;
	private String classCode;
	private String name;
	private String type;
	private String typeDescription;
	private String companyName;
	private String className;
	private String standard;// 标准
	private String stdDetail; // 引用协议
	private String addProtocol; // 补充协议
	/**
	 * Stored as given and never derived here, so changing stdDetail or addProtocol later leaves
	 * this value as it was.
	 */
	private String protocols; // 合并stdDetail和 addprotocol
	private String qg; // 质量等级
	private String qg299c;
	private String encap;
	private String shapeSize;
	private String encapShapeSize;
	private String yearCapability;
	private String provideCycle;
	private String priceTxt;
	private String weight;
	private String lineGbyn;
	private String dataSheetPath;
	private String enviPara;
	/**
	 * The parser splits on ';', so an absent value becomes a one-element array holding empty text,
	 * not an empty array or null.
	 */
	private String[] photos; // 图片串
	private String[] shapeCharts;
	/**
	 * Grows only through addFunPara. The parser adds one {key, value} object for each non-empty
	 * entry, in the order it reads them.
	 */
	private List<JSONObject> funParams = new ArrayList<JSONObject>(); // 功能参数串
	private String[] curvePdfs;
	private String[] orderPdfs;

	public void setCompId(int compId) {
		this.compId = compId;
	}

	public void setClassCode(String classCode) {
		this.classCode = classCode;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setTypeDescription(String typeDescription) {
		this.typeDescription = typeDescription;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setStandard(String standard) {
		this.standard = standard;
	}

	public void setStdDetail(String stdDetail) {
		this.stdDetail = stdDetail;
	}

	public void setAddProtocol(String addProtocol) {
		this.addProtocol = addProtocol;
	}

	public void setProtocols(String protocols) {
		this.protocols = protocols;
	}

	public void setQg(String qg) {
		this.qg = qg;
	}

	public void setQg299c(String qg299c) {
		this.qg299c = qg299c;
	}

	public void setEncap(String encap) {
		this.encap = encap;
	}

	public void setShapeSize(String shapeSize) {
		this.shapeSize = shapeSize;
	}

	public void setEncapShapeSize(String encapShapeSize) {
		this.encapShapeSize = encapShapeSize;
	}

	public void setYearCapability(String yearCapability) {
		this.yearCapability = yearCapability;
	}

	public void setProvideCycle(String provideCycle) {
		this.provideCycle = provideCycle;
	}

	public void setPriceTxt(String priceTxt) {
		this.priceTxt = priceTxt;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	/**
	 * Turns the flag into display text: "true" or "1" gives 是, "false" or "0" gives 否. Anything
	 * else, including null or "TRUE", gives empty text, because the comparisons are exact and
	 * case-sensitive.
	 */
	public void setLineGbyn(String lineGbyn) {
		if ("true".equals(lineGbyn) || "1".equals(lineGbyn)) {
			this.lineGbyn = "是";
		} else if ("false".equals(lineGbyn) || "0".equals(lineGbyn)) {
			this.lineGbyn = "否";
		} else {
			this.lineGbyn = "";
		}

	}

	public void setDataSheetPath(String dataSheetPath) {
		this.dataSheetPath = dataSheetPath;
	}

	public void addFunPara(JSONObject object) {
		funParams.add(object);
	}

	public void setPhotos(String[] photos) {
		this.photos = photos;
	}

	public void setShapeCharts(String[] shapeCharts) {
		this.shapeCharts = shapeCharts;
	}

	public void setCurvePdfs(String[] curvePdfs) {
		this.curvePdfs = curvePdfs;
	}

	public void setOrderPdfs(String[] orderPdfs) {
		this.orderPdfs = orderPdfs;
	}

	public int getCompId() {
		return compId;
	}

	public String getClassCode() {
		return classCode;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getTypeDescription() {
		return typeDescription;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getClassName() {
		return className;
	}

	public String getStandard() {
		return standard;
	}

	public String getProtocols() {
		return protocols;
	}

	public String getQg() {
		return qg;
	}

	public String getQg299c() {
		return qg299c;
	}

	public String getEncapShapeSize() {
		return encapShapeSize;
	}

	public String getWeight() {
		return weight;
	}

	public String getLineGbyn() {
		return lineGbyn;
	}

	/**
	 * Returns the internal list itself, so a caller that adds or removes entries changes this
	 * product.
	 */
	public List<JSONObject> getFunParams() {
		return funParams;
	}

	public String[] getPhotos() {
		return photos;
	}

	public String[] getShapeCharts() {
		return shapeCharts;
	}

	public String[] getOrderPdfs() {
		return orderPdfs;
	}

	public void setEnviPara(String enviPara) {
		this.enviPara = enviPara;
	}

	public String getEnviPara() {
		return enviPara;
	}

}
