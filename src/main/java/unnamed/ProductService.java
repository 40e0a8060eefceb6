/*
 * Serves product data as maps and JSON. getProductDetail gathers one product's main row from
 * ProductRepository, merged standard grades from RowMerger, merged shape data from ShapeInfo, and
 * a parameter list from ParamList keyed by the row's classCode. compareProducts and
 * getProductDetailByCode build on it, while tree, list and page replies come from
 * ProductRepository queries. getProductList and getProductPage replace the response field with a
 * new object, and the tree and compare methods add keys to whichever object it holds at the time.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品信息
 * 
 */
public class ProductService {
	private JSONObject response;
	private ProductRepository productDb;
	/**
	 * Keys for product list rows; page rows also add dataSheetPath.
	 */
	private static String productListColumns = "compId,name,typeDescription,companyName,productPhoto";
	/**
	 * Keys for the detail row, in the detail query's column order.
	 */
	private static String productDetailColumns = "compId,name,type,typeDescription,companyName,className,dataSheetPath,yearCapability,provideCycle,priceTxt,weight,orderPDF,curvePDF,classCode,lineGBYN,enviPara";
	private RowMerger standardDb;
	private ShapeInfo shapeDb;
	private ParamList paramList;

	public ProductService(Context context) {
		productDb = new ProductRepository(context);
		standardDb = new RowMerger(context);
		shapeDb = new ShapeInfo(context);
		paramList = new ParamList(context);

		try {
			response = new JSONObject();
			response.put("obj", "");
			response.put("data", "");
			response.put("success", true);
			response.put("msg", "");
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("jsonMsg", e.getMessage());
		}
	}

	public Map<String, Object> getProductDetail(Integer compId) {
		Map<String, Object> mapResult = new HashMap<String, Object>();
		List<Map<String, Object>> rows = SqlUtils.toMapList(
				productDb.queryMainInfo(compId), productDetailColumns);
		// With no main row the result is an empty map and no sub-queries run.
		if (rows == null || rows.size() <= 0) {
			return mapResult;
		}
		Map<String, Object> mainInfo = rows.get(0);
		// A null classCode becomes "" before it is passed to ParamList.
		String classCode = mainInfo.get("classCode") == null ? "" : mainInfo
				.get("classCode").toString();

		Map<String, Object> standGrade = standardDb.queryMerged(compId);
		Map<String, Object> shapeInfo = shapeDb.getShapeInfo(compId);
		List<Map<String, Object>> funParas = paramList.getParamList(compId,
				classCode);

		// Sub-results are wrapped as JSONObject or JSONArray so they nest when the map is later
		// turned into JSON.
		mapResult.put("mainInfo", new JSONObject(mainInfo));
		mapResult.put("standGrade", new JSONObject(standGrade));
		mapResult.put("shapeSize", new JSONObject(shapeInfo));
		mapResult.put("funPara", new JSONArray(funParas));
		return mapResult;
	}

	/** 得到目录树 */
	public JSONObject getProductTree(Map<String, String> mapCondition) {
		String searchKey = mapCondition.get("searchKey");
		String classCode = mapCondition.get("classCode");
		String companyId = mapCondition.get("companyId");
		String columns = "code,item,num";
		List<Map<String, Object>> rows = SqlUtils.toMapList(
				productDb.queryClassCounts(searchKey, classCode, companyId),
				columns);
		for (Map<String, Object> row : rows) {
			String code = (String) row.get("code");
			// Codes of six or more characters get a parent code two characters shorter, so
			// "010203" gives "0102". Shorter codes are roots with parentCode "". code must be
			// non-null.
			if (code.length() >= 6) {
				String parentCode = code.substring(0, code.length() - 2);
				row.put("parentCode", parentCode);
			} else {
				row.put("parentCode", "");
			}
		}
		try {
			response.put("msg", "得到产品树!");
			response.put("success", true);
			JSONArray jsonArray = new JSONArray(rows);
			response.put("data", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * 产品列表
	 */
	public JSONObject getProductList(Map<String, String> mapCondition,
			Boolean includeDetails) {
		Map<String, Object> mapRows = productDb.searchProducts(mapCondition,
				includeDetails);
		try {
			// response is replaced by an object built from the repository's map, and later calls
			// on this instance write into it.
			response = new JSONObject(mapRows);
			response.put("msg", "得到产品列表");
			response.put("success", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}

	/*
	 * 产品对比
	 */
	public JSONObject compareProducts(String comIds) {
		// A null or empty id string returns the shared response unchanged.
		if (comIds == null || comIds.equals(""))
			return response;
		Integer compId = null;
		Map<String, Object> mapMain = new HashMap<String, Object>(); // 主数据
		if (comIds != null && !comIds.equals("")) {
			// Ids are split on commas and each must parse as an integer, otherwise
			// NumberFormatException propagates. "7,9" gives product1 for 7 and product2 for 9, and
			// an unknown id gives an empty map.
			String[] compIds = comIds.split(",");
			int k = 0;
			for (String comIdStr : compIds) {
				k++;
				compId = Integer.parseInt(comIdStr);
				// 循环得到compId对应的数据
				Map<String, Object> rows = getProductDetail(compId);
				mapMain.put("product" + k, rows);
			}
		}
		// mapMain is empty only when the split gives no parts, as for ","; response is then
		// returned unchanged.
		if (mapMain.keySet().size() > 0) {
			try {
				response.put("msg", "对比成功!");
				response.put("success", true);
				JSONObject json = new JSONObject(mapMain);
				response.put("obj", json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response;
	}
	
	/*
	 * 得到产品列表
	 */
	public List<Map<String, Object>> getProductRows(String searchKey,
			int offset, int count) {
		List<Map<String, Object>> rows = SqlUtils.toMapList(
				productDb.queryNewProducts(searchKey, offset, count),
				productListColumns+",dataSheetPath");
		return rows;
	}
	
	public int countProducts(String searchKey){
		return productDb.countNewProducts(searchKey);
	}
	
	/*
	 * 产品列表，分页
	 */
	public JSONObject getProductPage(String searchKey, int offset, int count) throws JSONException {
		// A fresh reply per page; JSONException goes to the caller instead of being logged.
		response = new JSONObject();
		List<Map<String, Object>> rows = getProductRows(searchKey, offset,
				count);
		JSONArray json = new JSONArray(rows);
		// The total counts every match regardless of offset and count.
		int totalCount = countProducts(searchKey);
		response.put("totalCount", totalCount);
		response.put("data", json);
		response.put("success", true);
		return response;
	}
	
	// 通过名称得到产品数据
	public Map<String, Object> getProductDetailByCode(String code) {
		Map<String, Object> mapResult = new HashMap<String, Object>();
		if (code == null || code.equals(""))
			return mapResult;
		
		// 通过名称得到产品数据
		Integer compId = productDb.findCompId(code);
		if(compId == null) return mapResult;
		mapResult = getProductDetail(compId);
		return mapResult;
	}

}
