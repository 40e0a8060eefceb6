/*
 * Builds SQL text against the product tables and runs it through DmecDbHelper's static queryRows
 * and queryPage, returning raw rows, or maps and JSON arrays built from them. parseProductInfo
 * separately turns a product JSON object into a ProductInfo. searchProducts assembles one shared
 * where clause from request parameters, counts the matches and fetches one sorted page. When
 * asked, it also hands that clause, wrapped as a compId subquery, to fillProductDetails, which
 * runs the facet queries. Text values are quoted with DatabaseUtils.sqlEscapeString, and numeric
 * parameter values go through formatDecimal first.
 */
package unnamed;

import android.content.Context;
import android.database.DatabaseUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductRepository {
	private final String mainInfoQuery = "SELECT * FROM Main_Info";
	private final String countQuery = "SELECT COUNT(*) from Main_Info";
	private final String emptyText ="";
	private DmecDbHelper dbHelper ;
	/**
	 * getJSONObject and getJSONArray throw JSONException if any of the four sections is missing.
	 * Each field then passes through nullToEmpty, so absent values end up as empty text.
	 */
	public static ProductInfo parseProductInfo(JSONObject jsObj) throws JSONException {
		ProductInfo productInfo = new ProductInfo();
		JSONObject mainInfo = jsObj.getJSONObject("mainInfo");
		JSONObject standGrade = jsObj.getJSONObject("standGrade");
		JSONObject shapeSize = jsObj.getJSONObject("shapeSize");
		JSONArray funPara = jsObj.getJSONArray("funPara");
		// mainInfo
		productInfo.setCompId(mainInfo.optInt("compId"));
		productInfo.setClassCode(nullToEmpty(mainInfo.optString("classCode")));
		productInfo.setName(nullToEmpty(mainInfo.optString("name")));
		productInfo.setType(nullToEmpty(mainInfo.optString("type")));
		productInfo.setTypeDescription(nullToEmpty(mainInfo
				.optString("typeDescription")));
		productInfo.setCompanyName(nullToEmpty(mainInfo
				.optString("companyName")));
		productInfo.setClassName(nullToEmpty(mainInfo.optString("className")));
		productInfo.setLineGbyn(nullToEmpty(mainInfo.optString("lineGBYN")));
		// standGrade
		productInfo.setStandard(nullToEmpty(standGrade.optString("standard")));
		// The source key is spelled stdDetial and must match the incoming JSON exactly.
		productInfo.setStdDetail(nullToEmpty(standGrade.optString("stdDetial")));
		productInfo.setAddProtocol(nullToEmpty(standGrade.optString("addProtocol")));
		// Joins the two protocol texts with ';' only when both are non-empty. "A" and "B" give
		// "A;B", one empty side gives the other alone, and both empty give empty text.
		if("".equals(nullToEmpty(standGrade.optString("stdDetial")))&&"".equals(nullToEmpty(standGrade.optString("addProtocol")))){
			productInfo.setProtocols("");
		}else if("".equals(nullToEmpty(standGrade.optString("stdDetial")))){
			productInfo.setProtocols(nullToEmpty(standGrade.optString("addProtocol")));
		}else if("".equals(nullToEmpty(standGrade.optString("addProtocol")))){
			productInfo.setProtocols(nullToEmpty(standGrade.optString("stdDetial")));
		}else{
			productInfo.setProtocols(nullToEmpty(standGrade.optString("stdDetial")) + ";" + nullToEmpty(standGrade.optString("addProtocol")));
		}
		productInfo.setQg(nullToEmpty(standGrade.optString("qg")));
		productInfo.setQg299c(nullToEmpty(standGrade.optString("QG299C")));
		// shapeSize
		productInfo.setEncap(nullToEmpty(shapeSize.optString("encap")));
		productInfo.setShapeSize(nullToEmpty(shapeSize.optString("shapeSize")));
		productInfo.setEncapShapeSize(nullToEmpty(shapeSize.optString("encap_shapeSize")));
		// mainInfo
		productInfo.setYearCapability(nullToEmpty(mainInfo.optString("yearCapability")));
		productInfo.setProvideCycle(nullToEmpty(mainInfo.optString("provideCycle")));
		productInfo.setPriceTxt(nullToEmpty(mainInfo.optString("priceTxt")));
		productInfo.setWeight(nullToEmpty(mainInfo.optString("weight")));
		productInfo.setLineGbyn(nullToEmpty(mainInfo.optString("lineGBYN")));
		// funPara
		if (funPara != null&&funPara.length()>0) {
			for (int i = 0; i < funPara.length(); i++) {
				JSONObject obj = funPara.optJSONObject(i);
				Iterator itr = obj.keys();
				while (itr.hasNext()) {
					String key = (String) itr.next();
					String value = obj.optString(key);
					if (value == null || value.equals("")) {
						continue;
					} else {
						JSONObject funObj = new JSONObject();
						funObj.put("key", key);
						funObj.put("value", obj.optString(key));
						productInfo.addFunPara(funObj);
					}

				}
			}
		}
		// dataSheetPath, read just below, uses getString, so a product without that key fails with
		// JSONException. The four list fields after it are split on ';'.
		productInfo.setEnviPara(nullToEmpty(mainInfo.optString("enviPara")));
		//dataSheetPath
		productInfo.setDataSheetPath(nullToEmpty(mainInfo.getString("dataSheetPath")));
		//photos
		productInfo.setPhotos(nullToEmpty(shapeSize.optString("photo")).split(";"));
		//shapeChart
		productInfo.setShapeCharts(nullToEmpty(shapeSize.optString("shapeChart")).split(";"));
		//curvepdfs
		productInfo.setCurvePdfs(nullToEmpty(mainInfo.optString("curvePDF")).split(";"));
		//orderpdfs
		productInfo.setOrderPdfs(nullToEmpty(mainInfo.optString("orderPDF")).split(";"));
		return productInfo;
	}

	/**
	 * Treats null and the literal text "null" alike, returning empty text for both; every other
	 * value comes back unchanged.
	 */
	public static String nullToEmpty(String value) {
		return value == null || "null".equals(value) ? "" : value;
	}

	public ProductRepository(Context context) {
		dbHelper = new DmecDbHelper(context);
	}

	/**
	 * Each filter adds an AND condition, so a product must pass all of them. Returns "mainInfo"
	 * (one page as a JSON array) and "totalCount". When includeDetails is true and anything
	 * matched, it also returns the facet entries added by fillProductDetails.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> searchProducts(Map<String, String> params,
			Boolean includeDetails) {
		String sql = "";
		int totalCount = 0;
		List matchRows = null;
		List pageRows = null;
		Map<String, Object> resultMap = new HashMap<String, Object>();

		// 搜索相关参数
		String searchKey = params.get("searchKey");
		String classCode = params.get("classCode");
		String companyId = params.get("companyIds");
		String paraMin = params.get("minParamValue");
		String paraMax = params.get("maxParamValue");
		String paraValue = params.get("paramValue");
		String encap = params.get("codeEnCap");
		String shapeSize = params.get("shapeSize");
		String qg = params.get("qg");
		String sort = params.get("sort");
		String order = params.get("order");

		// posStart defaults to 0 and pageSize to 15 when missing or empty. Other non-numeric text
		// makes parseInt throw NumberFormatException.
		int posStart = Integer
				.parseInt(params.get("posStart") == null
						|| params.get("posStart").equals("") ? "0" : params
						.get("posStart"));
		int pageSize = Integer.parseInt(params.get("pageSize") == null
				|| params.get("pageSize").equals("") ? "15" : params
				.get("pageSize"));

		// 构造查询语句的公共where部分
		String searchWhere = " where 1=1 ";

		// searchKey where
		if (searchKey != null && !searchKey.equals("")) {
			// Every whitespace-separated word must appear in the upper-cased SearchKey: "ab cd"
			// adds two LIKE conditions, '%AB%' and '%CD%'.
			String[] keyArray = searchKey.split("\\s+");
			for (String key : keyArray) {
				searchWhere += " and (UPPER (Main_Info.SearchKey) like "
						+ DatabaseUtils.sqlEscapeString("%" + key.toUpperCase() + "%") + ")";
			}
		}

		// classCdoe where
		if (classCode != null && !classCode.equals("")) {
			// A range test rather than equality: ClassCode must be at least classCode and below
			// classCode+1, as SQLite evaluates that sum.
			String classCodeLiteral = DatabaseUtils.sqlEscapeString(classCode);
			searchWhere += " and (Main_Info.ClassCode >= " + classCodeLiteral
					+ " and Main_Info.classCode<" + classCodeLiteral + "+1) ";
		}

		// companyId where
		if (companyId != null && !companyId.equals("")) {
			// Comma-separated ids form one parenthesised OR group, so the alternatives stay
			// together inside the AND chain. "a,b,c" gives ((companyID='a') or (companyID='b') or
			// (companyID='c')), and a single id gives (companyID='a').
			String[] companyIdList = companyId.split(",");
			for (int i = 0; i < companyIdList.length; i++) {
				if (i == 0 && i == companyIdList.length - 1) {
					searchWhere += " and (companyID=" + DatabaseUtils.sqlEscapeString(companyIdList[i])
							+ ") ";
				} else if (i == 0) {
					searchWhere += " and ((companyID=" + DatabaseUtils.sqlEscapeString(companyIdList[i])
							+ ") ";
				} else if (i < companyIdList.length - 1) {
					searchWhere += " or (companyID=" + DatabaseUtils.sqlEscapeString(companyIdList[i])
							+ ") ";
				} else {
					searchWhere += " or (companyID=" + DatabaseUtils.sqlEscapeString(companyIdList[i])
							+ "))";

				}
			}
		}

		// 最小参数
		if (paraMin != null && !paraMin.equals("")) {
			// Entries look like paraId:value, e.g. "12:1E+3". formatDecimal turns the value into
			// '1000', and parameter 12's paramvalueSearch must be at or above it. An entry without
			// ':' or with non-decimal text throws.
			String[] paraMinArray = paraMin.split(",");
			for (String temp : paraMinArray) {
				String[] paraMinArray2 = temp.split(":");
				searchWhere += " and  CompID in (select CompID from ParameterValue1View where ParaId ="
						+ DatabaseUtils.sqlEscapeString(paraMinArray2[0])
						+ " and paramvalueSearch>='"
						+ formatDecimal(paraMinArray2[1]) + "')";
			}
		}

		// 最大参数
		if (paraMax != null && !paraMax.equals("")) {
			// Same as the minimum filter, but against ParameterValue2View with <=. All
			// comma-separated entries must hold.
			String[] paraMaxArray = paraMax.split(",");
			for (String temp : paraMaxArray) {
				String[] paraMaxArray2 = temp.split(":");
				searchWhere += " and  CompID in (select CompID from ParameterValue2View where ParaId ="
						+ DatabaseUtils.sqlEscapeString(paraMaxArray2[0])
						+ " and paramvalueSearch<='"
						+ formatDecimal(paraMaxArray2[1]) + "')";
			}
		}

		// 部分参数
		if (paraValue != null && !paraValue.equals("")) {
			String[] paraValueArray = paraValue.split(",");
			for (String temp : paraValueArray) {
				// Entries look like paraId:v1#v2, and the '#' alternatives form an OR group inside
				// one subquery. So "7:1#2" needs parameter 7 to equal '1' or '2'. The parentheses
				// added with the last alternative also close the subquery.
				String[] paraValueArray2 = temp.split(":");
				String paraName = paraValueArray2[0];
				// 对比 多个值
				String[] paraValueArray3 = paraValueArray2[1].split("#");
				searchWhere += " and  CompID in (select CompID from ParameterValueView where ParaId ="
						+ DatabaseUtils.sqlEscapeString(paraName) + " ";
				for (int i = 0; i < paraValueArray3.length; i++) {
					if (i == 0 && i == paraValueArray3.length - 1) {
						searchWhere += "and (paramvalueSearch='"
								+ formatDecimal(paraValueArray3[i]) + "'))";
					} else if (i == 0) {
						searchWhere += "and ((paramvalueSearch='"
								+ formatDecimal(paraValueArray3[i]) + "') ";
					} else if (i < paraValueArray3.length - 1) {
						searchWhere += "or (paramvalueSearch='"
								+ formatDecimal(paraValueArray3[i]) + "') ";
					} else {
						searchWhere += "or (paramvalueSearch='"
								+ formatDecimal(paraValueArray3[i]) + "'))) ";

					}
				}
			}
		}

		// 壳型代码
		if (encap != null && !encap.equals("")) {
			// Same OR grouping as for companies, but inside one EncapView subquery. The first
			// value opens both the subquery and the group, and the last value closes both.
			String[] encapList = encap.split(",");
			for (int i = 0; i < encapList.length; i++) {
				if (i == 0 && i == encapList.length - 1) {
					searchWhere += " and CompId in (select CompID from EncapView where ParamValue="
							+ DatabaseUtils.sqlEscapeString(encapList[i]) + ")";
				} else if (i == 0) {
					searchWhere += " and CompId in (select CompID from EncapView where "
							+ "(ParamValue="
							+ DatabaseUtils.sqlEscapeString(encapList[i])
							+ ")";
				} else if (i < encapList.length - 1) {
					searchWhere += " or (ParamValue=" + DatabaseUtils.sqlEscapeString(encapList[i]) + ")";
				} else {
					searchWhere += " or (ParamValue=" + DatabaseUtils.sqlEscapeString(encapList[i]) + "))";

				}
			}
		}

		// 规格
		if (shapeSize != null && !shapeSize.equals("")) {
			// Same scheme as encapsulation, against ShapeSizeView.
			String[] shapeList = shapeSize.split(",");
			for (int i = 0; i < shapeList.length; i++) {
				if (i == 0 && i == shapeList.length - 1) {
					searchWhere += " and CompId in (select distinct CompID from ShapeSizeView where ParamValue="
							+ DatabaseUtils.sqlEscapeString(shapeList[i]) + ")";
				} else if (i == 0) {
					searchWhere += " and CompId in (select distinct CompID from ShapeSizeView where "
							+ "(ParamValue=" + DatabaseUtils.sqlEscapeString(shapeList[i]) + ")";
				} else if (i < shapeList.length - 1) {
					searchWhere += " or (ParamValue=" + DatabaseUtils.sqlEscapeString(shapeList[i]) + ")";
				} else {
					searchWhere += " or (ParamValue=" + DatabaseUtils.sqlEscapeString(shapeList[i]) + "))";

				}
			}
		}

		// 质量等级
		if (qg != null && !qg.equals("")) {
			// Same scheme again, matching QGID in ManufactureQGView.
			String[] qglist = qg.split(",");
			for (int i = 0; i < qglist.length; i++) {
				if (i == 0 && i == qglist.length - 1) {
					searchWhere += " and CompId in (select distinct CompID from ManufactureQGView where QGID="
							+ DatabaseUtils.sqlEscapeString(qglist[i]) + ")";
				} else if (i == 0) {
					searchWhere += " and CompId in (select distinct CompID from ManufactureQGView where "
							+ "(QGID=" + DatabaseUtils.sqlEscapeString(qglist[i]) + ")";
				} else if (i < qglist.length - 1) {
					searchWhere += " or (QGID=" + DatabaseUtils.sqlEscapeString(qglist[i]) + ")";
				} else {
					searchWhere += " or (QGID=" + DatabaseUtils.sqlEscapeString(qglist[i]) + "))";

				}
			}
		}
		// 查询总数

		matchRows = DmecDbHelper
				.queryRows("SELECT CompID FROM Main_Info" + searchWhere);
		// Counts the whole unpaged match list, so posStart and pageSize don't affect it. The same
		// list decides whether detail queries run.
		totalCount = matchRows != null ? matchRows.size() : 0;

		// 查询条件 添加排序功能
		String orderBy = "";
		// companyName sorts by the company's item text. An order of "desc" appends a single desc,
		// which applies only to the last key. That is why the typeDescription branch writes desc
		// on its other keys.
		if (sort != null && !sort.equals("")) {
			if (sort.equals("companyName")) {
				orderBy = " order by (select item from Code_Company where Main_Info.CompanyID=Code_Company.code) ";
			} else if (sort.equals("typeDescription")) {
				// descending reverses every key; the " desc" below completes the last one
				orderBy = "desc".equals(order) ? " order by classcode desc, Type desc, Type_Description "
						: " order by classcode, Type, Type_Description ";
			}
			orderBy += "desc".equals(order) ? " desc" : "";
		} else {
			orderBy = " order by classcode, Type, Type_Description ";
		}

		// IFNULL falls back to Type when Type_Description is null. productPhoto is the first
		// non-null Shape_Size photo for the product.
		sql = "SELECT  CompID, Name, Type, IFNULL(Type_Description, Type) AS Type_Description, (select Item from Code_Company where Code_Company.code=Main_Info.CompanyID) as CompanyName "
				+ ",(select Photo from Shape_Size where Shape_Size.CompID=Main_Info.CompID and Shape_Size.Photo is not null limit 0,1) as productPhoto FROM Main_Info"
				+ searchWhere + orderBy;

		pageRows = DmecDbHelper.queryPage(sql, pageSize, posStart);
		List<Map<String,Object>> pageMaps = SqlUtils.toMapList(pageRows, "compId,name,type,typeDescription,companyName,productPhoto");
		resultMap.put("mainInfo", new JSONArray(pageMaps));
		resultMap.put("totalCount", totalCount);

		if (includeDetails && matchRows != null && matchRows.size()>0) {
			// 获取分类 查询的classCode 父类
			String query= "SELECT CompID FROM Main_Info" + searchWhere;
			// Wraps the same conditions as a compId IN subquery, so each facet view is filtered by
			// compId alone.
			searchWhere = " where 1=1  and compId in (" + query + ")";
			fillProductDetails(searchWhere, classCode, resultMap);
			
		}

		return resultMap;
	}

	/**
	 * Puts JSON arrays under encap, shapeSize, manufactureQG, company, minParam, param, maxParam
	 * and codeClass; shapeSize is always empty. where is appended straight after a view name, so
	 * it must start with " where". Only the three parameter queries see the class-code narrowing
	 * added below.
	 */
	@SuppressWarnings("unchecked")
	public void fillProductDetails(String where,String classCode,Map<String,Object> resultMap) {
		List classRows=null;
		List encapRows=null;
		List shapeSizeRows=null;
		List companyRows=null;
		List minParamRows=null;
		List qgRows=null;
		List paramRows=null;
		// 查询封装 EncapView
		encapRows = queryParamValues(where, "EncapView");
		// 查询规格 ShapeSizeView
		shapeSizeRows = new ArrayList();
		// 查询生产企业 CompanyView
		companyRows = queryCompanies(where);
		// 查询分类 Code_Class
		classRows = queryCodeClasses(where, classCode);
		// 查询质量等级 ManufactureQGView
		qgRows = queryManufactureQGs(where);

		// where_可以封装成方法传递
		if (classCode != null && !classCode.equals("")) {
			where += " and ( ClassCode =" + DatabaseUtils.sqlEscapeString(classCode);
			String classCodeTemp = classCode;
			// Adds each ancestor code, dropping two characters at a time while at least six
			// remain, and accepts it only with heredity=1. "01020304" adds "010203" and "0102",
			// while a four-character code adds none.
			while (classCodeTemp.length() >= 6) {
				classCodeTemp = classCodeTemp.substring(0,
						classCodeTemp.length() - 2);
				where += " or ( ClassCode = " + DatabaseUtils.sqlEscapeString(classCodeTemp)
						+ " and heredity=1)";
			}
			where += ") ";
		}
		// 查询最小参数
		minParamRows = queryParameterValues(where, "ParameterValue1View");
		List parametMax = null;
		// 查询参数
		paramRows = queryParameterValues(where, "ParameterValueView");
		// 查询最大参数
		parametMax = queryParameterValues(where, "ParameterValue2View");
		// ============================================================================封装数据

		List<Map<String, Object>> encapMaps = SqlUtils.toMapList(encapRows,
				"paramvalue");
		resultMap.put("encap", new JSONArray(encapMaps));

		List<Map<String, Object>> shapeSizeMaps = SqlUtils.toMapList(shapeSizeRows,
				"paramvalue");
		resultMap.put("shapeSize", new JSONArray(shapeSizeMaps));

		List<Map<String, Object>> qgMaps = SqlUtils.toMapList(qgRows,
				"paramvalue,qgid,memo");
		// 质量等级后附备注
		for (Map<String, Object> qgMap : qgMaps) {
			// Appends the memo in parentheses when both texts are non-empty, so "A" with memo "B"
			// becomes "A(B)". The memo is then removed from every entry.
			if (qgMap.get("paramvalue") != null && !qgMap.get("paramvalue").toString().equals("")
					&& qgMap.get("memo") != null && !qgMap.get("memo").toString().equals("")) {
				qgMap.put("paramvalue", qgMap.get("paramvalue").toString() + "("
						+ qgMap.get("memo").toString() + ")");
			}
			qgMap.remove("memo");
		}
		resultMap.put("manufactureQG", new JSONArray(qgMaps));

		List<Map<String, Object>> companyMaps = SqlUtils.toMapList(companyRows,
				"paramvalue,companyId");
		resultMap.put("company", new JSONArray(companyMaps));

		List parametMinList = groupParams(minParamRows);
		resultMap.put("minParam", new JSONArray(parametMinList));

		List parametList = groupParams(paramRows);
		resultMap.put("param", new JSONArray(parametList));

		List<Map<String, Object>> parametMaxList = groupParams(parametMax);
		resultMap.put("maxParam", new JSONArray(parametMaxList));

		List<Map<String, Object>> classMaps = SqlUtils.toMapList(classRows, "code,item");
		// With more than one row, the row whose code equals classCode is dropped, leaving the rows
		// below it. A single row is kept as it is.
		if (classMaps.size() > 1) {// 子类
			List<Map<String, Object>> parentList = new ArrayList<Map<String, Object>>();
			Map<String, Object> parentTemp = null;
			for(int i=0;i<classMaps.size();i++){
				parentTemp = (Map<String, Object>)	classMaps.get(i);
				if(!((String)parentTemp.get("code")).equals(classCode)){
					parentList.add(parentTemp);
				}
			}
			classMaps = parentList;
		}
		resultMap.put("codeClass", new JSONArray(classMaps));
	}

	/**
	 * viewName goes into the SQL as written. where, when given, must begin with " where".
	 */
	public List<Object[]> queryParamValues(String where, String viewName) {
		String sql = "SELECT distinct  paramvalue FROM " + viewName;
		if (where != null && !where.equals("")) {
			sql += where;
		}
		return DmecDbHelper.queryRows(sql);
	}

	public List<Object[]> queryManufactureQGs(String where) {
		String sql = "SELECT distinct paramvalue, QGID,Memo FROM ManufactureQGView";
		if (where != null && !where.equals("")) {
			sql += where;
		}
		return DmecDbHelper.queryRows(sql);
	}

	/**
	 * where comes right after codeClassView and is followed by " and", so it must be a non-empty
	 * clause starting with " where". EXISTS keeps only classes with a matching row in their code
	 * range. A classCode "0102" then admits only "0102" itself and six-character codes in its
	 * range.
	 */
	public List<Object[]> queryCodeClasses(String where, String classCode) {
		String sql = "select A.code,A.item from Code_Class A  where exists (select 1 from codeClassView "
				+ where
				+ " and code >=A.code and code < A.code+1)";

		if (classCode != null && !classCode.equals("")) {
			String classCodeLiteral = DatabaseUtils.sqlEscapeString(classCode);
			sql += " and(A.code=" + classCodeLiteral + " or (A.code >=" + classCodeLiteral
					+ " and A.code <" + classCodeLiteral + "+1 and length(A.code)="
					+ (classCode.length() + 2) + "))";
		}
		return DmecDbHelper.queryRows(sql);
	}

	public List<Object[]> queryCompanies(String where) {
		String sql = "SELECT distinct  paramvalue, CompanyID FROM CompanyView";
		if (where != null && !where.equals("")) {
			sql += where;
		}
		return DmecDbHelper.queryRows(sql);
	}

	/**
	 * Ordering by ParaID keeps each parameter's rows next to each other, which groupParams needs
	 * in order to merge them.
	 */
	public List<Object[]> queryParameterValues(String where, String viewName) {
		String sql = "SELECT distinct paramvalueSearch, querytype,ParaID,paramvalueDisplay FROM "
				+ viewName;
		if (where != null && !where.equals("")) {
			sql += where;
		}
		sql += " order by ParaID,paramvalueSearch";
		return DmecDbHelper.queryRows(sql);
	}

	// 按参数ID分组，分组内容 参数值（多个按逗号分隔）
	private List<Map<String, Object>> groupParams(List<Object[]> list) {
		// Merges consecutive rows with the same paraId into one map, putting each new value in
		// front. Rows (3,"1"), (3,"2"), (5,"7") give [{paraId 3, paramvalue "2,1"}, {paraId 5,
		// paramvalue "7"}], and dispalyValue is merged the same way.
		List<Map<String, Object>> res = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> list2 = SqlUtils.toMapList(list,
				"paramvalue,querytype,paraId,dispalyValue");
		Map<String, Object> temp = new HashMap<String, Object>();
		Integer tempParaId = null;
		for (Map<String, Object> t : list2) {
			// paraId must be numeric String text, or this throws.
			Integer paraId = Integer.valueOf((String) t.get("paraId"));
			if (tempParaId == null || !tempParaId.equals(paraId)) {
				res.add(temp);
				temp = new HashMap<String, Object>();
				temp.put("paramvalue", t.get("paramvalue"));
				temp.put("paraId", t.get("paraId"));
				temp.put("querytype", t.get("querytype"));
				temp.put("dispalyValue", t.get("dispalyValue"));
			} else {
				temp.put("paramvalue", t.get("paramvalue").toString() + ","
						+ temp.get("paramvalue"));
				temp.put("dispalyValue", t.get("dispalyValue").toString() + ","
						+ temp.get("dispalyValue"));
			}
			tempParaId = Integer.valueOf((String) t.get("paraId"));
		}
		res.add(temp);
		// Removes the empty starting map pushed on the first row, or the only map when there are
		// no rows, which leaves an empty list.
		res.remove(0);
		return res;
	}

	/**
	 * Gives numeric text in plain form: "1.5E2" becomes "150" and "0.10" stays "0.10". Non-numeric
	 * text throws NumberFormatException.
	 */
	private String formatDecimal(String valueText) {
		BigDecimal decimal = new BigDecimal(valueText);
		return decimal.toPlainString();
	}

	@SuppressWarnings("unchecked")
	public List<Object[]> queryMainInfo(Integer compId) {
		// A null compId selects every product; otherwise the id is compared as quoted text.
		String sql = "SELECT  compId,Name, Type, Type_Description, (select Item from Code_Company where Code_Company.code=Main_Info.CompanyId )as companyName,(select item from Code_Class where Code_Class.code=Main_Info.ClassCode)as className , DataSheetPath,YearCapability,ProvideCycle,PriceTxt,Weight,OrderPDF,CurvePDF ,ClassCode,LineGBYN,EnviPara FROM  Main_Info";
		if (compId != null) {
			sql += " where 1=1  and compId='" + compId + "'";
		} else {
			sql += " where 1=1 ";
		}
		List<Object[]> mainInfo = DmecDbHelper.queryRows(sql);
		return mainInfo;
	}

	// 统计各分类的产品数量
	@SuppressWarnings("unchecked")
	public List<Object[]> queryClassCounts(String keys, String classCode,
			String companyId) {

		// Used twice, in the per-class COUNT and in EXISTS. So each Code_Class row gets the number
		// of products in its range that pass the filters, and classes with none are left out.
		// companyId is a single id.
		String whereTemp = " where Main_Info.ClassCode >= A.code and  Main_Info.ClassCode < A.code + 1";
		if (companyId != null && !companyId.equals("")) {
			whereTemp += " and CompanyID =" + DatabaseUtils.sqlEscapeString(companyId) + " ";
		}
		if (keys != null && !keys.equals("")) {
			String[] keyArray = keys.split("\\s+");
			for (String key : keyArray) {
				whereTemp += " and (UPPER (SearchKey) like "
						+ DatabaseUtils.sqlEscapeString("%" + key.toUpperCase() + "%") + ")";
			}
		}
		String sql = "select A.code ,A.item,(select COUNT(*) from Main_Info "
				+ whereTemp + ") as num from Code_Class A where EXISTS "
				+ "(SELECT 1 FROM MAIN_INFO " + whereTemp + ")";
		if (classCode != null && !classCode.equals("")) {
			String classCodeLiteral = DatabaseUtils.sqlEscapeString(classCode);
			sql += " and A.code >= " + classCodeLiteral + " and A.code<" + classCodeLiteral
					+ "+1";
		}
		List<Object[]> classCounts = DmecDbHelper.queryRows(sql);
		return classCounts;
	}

	/**
	 * Returns the first row's compId parsed from its text, or null when no row comes back. A null
	 * or empty code matches every product.
	 */
	public Integer findCompId(String dMecCode) {
		String sql = "select compId from Main_Info ";
		if (dMecCode != null && !dMecCode.equals("")) {
			sql += " where 1=1  and ProuductDmecCode=" + DatabaseUtils.sqlEscapeString(dMecCode);
		} else {
			sql += " where 1=1 ";
		}
		List<Object[]> rtn = DmecDbHelper.queryRows(sql);
		if (rtn != null && rtn.size() > 0) {
			return Integer.valueOf((String)rtn.get(0)[0]);
		}
		return null;
	}

	// 查询新产品
	public List<Object[]> queryNewProducts(String searchKeys, int posStart,
			int pageSize) {
		// 构造查询语句的公共where部分
		String where = " where 1=1 and ISNewProduct=1 ";

		// 字符串搜索模式
		if (searchKeys != null && !searchKeys.equals("")) {
			String[] keyArray = searchKeys.split("\\s+");
			for (String key : keyArray) {
				where += " and (UPPER (SearchKey) like " + DatabaseUtils.sqlEscapeString("%" + key.toUpperCase() + "%")
						+ ")";
			}
		}
		// Selects only rows with ISNewProduct=1, with no ORDER BY. The keyword filter must match
		// countNewProducts so that the count fits the pages.
		String sql = "SELECT  CompID, Name, "
				+ "IFNULL(Type_Description, Type) AS Type_Description, (select Item from Code_Company where Code_Company.code=Main_Info.CompanyID) as CompanyName "
				+ ",(select Photo from Shape_Size where Shape_Size.CompID=Main_Info.CompID and Shape_Size.Photo is not null limit 0,1) as productPhoto"
				+ ",DataSheetPath FROM Main_Info " + where;
		return DmecDbHelper.queryPage(sql, pageSize, posStart);
	}

	public int countNewProducts(String searchKeys) {
		// 构造查询语句的公共where部分
		String where = " where 1=1 and ISNewProduct=1 ";
		// 字符串搜索模式
		if (searchKeys != null && !searchKeys.equals("")) {
			String[] keyArray = searchKeys.split("\\s+");
			for (String key : keyArray) {
				where += " and (UPPER (SearchKey) like " + DatabaseUtils.sqlEscapeString("%" + key.toUpperCase() + "%")
						+ ")";
			}
		}
		// count(*) returns one row; its first column is parsed, and 0 is returned when no row
		// comes back.
		String sql = "SELECT count(*)  FROM Main_Info  " + where;
		List rtn = DmecDbHelper.queryRows(sql);
		// count(*) 只返回一行，数量在第一列
		return rtn != null && rtn.size() > 0
				? Integer.parseInt(String.valueOf(((Object[]) rtn.get(0))[0])) : 0;
	}
}
