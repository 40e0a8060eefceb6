/*
 * Searches Code_Company by keyword, category codes and provinces, and loads the full record of a
 * single company. searchCompanies builds one WHERE clause and fetches every matching code to get a
 * total. It then fetches one sorted page and writes both into the JSONObject held by the instance.
 * When anything matches, fillCompanyDetails adds the distinct categories and provinces of all
 * matches. The same JSONObject is returned by every search on an instance, so its contents change
 * on the next call. getCompany runs a fixed select by company code.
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

public class CompanyDao {

	public CompanyDao(Context context) {
		database = new DmecDbHelper(context);

		try {
			// result starts with obj, data, success and msg keys, which searchCompanies never
			// changes.
			JSONObject jsonMsg = new JSONObject();
			jsonMsg.put("obj", "");
			jsonMsg.put("data", "");
			jsonMsg.put("success", true);
			jsonMsg.put("msg", "");
			this.result = jsonMsg;
		} catch (Exception e) {

			e.printStackTrace();
			Log.v("jsonMsg", e.getMessage());
		}
	}

	private JSONObject result;

	/**
	 * 参数：classCode 分类代码（逗号分隔），searchKey 搜索内容，province 地域（逗号分隔），
	 * sort 排序依据，order 排序类型（desc 为降序），posStart 起始位置，pageSize 每页条数
	 */
	public JSONObject searchCompanies(Map<String, String> params) {

		String classCode = params.get("classCode");
		String keyword = params.get("searchKey");
		String zoneInfo = params.get("province");
		String sortKey = params.get("sort");
		String sortOrder = params.get("order");
		String posStartText = params.get("posStart");
		String pageSizeText = params.get("pageSize");

		// A missing or empty offset defaults to 0 and a missing or empty page size to 15;
		// non-numeric text makes parseInt throw NumberFormatException.
		int posStart = Integer.parseInt(posStartText != null && !posStartText.equals("") ? posStartText : "0");
		int pageSize = Integer.parseInt(pageSizeText != null && !pageSizeText.equals("") ? pageSizeText : "15");

		// SqlUtils.buildSearchWhere supplies the base clause for the keyword across the four
		// listed columns; the class and province parts below extend it, each starting with " and
		// ".
		String where = SqlUtils.buildSearchWhere(keyword, "Item,ItemEasy,Item2,Province");

		// 有分类代码参数时，再加上分类代码参数的拼接内容
		if (classCode != null && !classCode.equals("")) {
			// Quotes are doubled before splitting, so each code can sit inside single quotes.
			// Example: "0101,0102" gives and code in (select code from CompanyClassView where
			// (classCode='0101') or (classCode='0102')).
			String[] classarray = classCode.replace("'", "''").split(",");
			for (int i = 0; i < classarray.length; i++) {
				if (i == 0 && i == (classarray.length - 1)) {
					where = where + " and code in (select code from CompanyClassView  where classCode='"
							+ classarray[i] + "')";
				} else if (i == 0) {
					where = where + " and code in (select code from CompanyClassView  where (classCode='"
							+ classarray[i] + "')";
				} else if (i < classarray.length - 1) {
					where = where + " or (classCode='" + classarray[i] + "')";
				} else {
					where = where + " or (classCode='" + classarray[i] + "'))";
				}
			}

		}

		if (zoneInfo != null && !zoneInfo.equals("")) {
			// Provinces combine the same way. One value gives and (Province = 'X'); several give
			// and( (Province = 'X') or (Province = 'Y')).
			String[] zonearray = zoneInfo.replace("'", "''").split(",");
			for (int i = 0; i < zonearray.length; i++) {
				if (i == 0 && i == (zonearray.length - 1)) {
					where = where + " and (Province = " + "'" + zonearray[i] + "')";
				} else if (i == 0) {
					where = where + " and( (Province = " + "'" + zonearray[i] + "')";
				} else if (i < zonearray.length - 1) {
					where = where + " or (Province = " + "'" + zonearray[i] + "')";
				} else {
					where = where + " or (Province = " + "'" + zonearray[i] + "'))";
				}
			}

		}

		// Only codes are fetched here, with no paging; their count becomes totalCount and the list
		// feeds fillCompanyDetails.
		String sql = "select code from Code_Company " + where;

		List<Object[]> codeList = DmecDbHelper.queryRows(sql);

		String orderBy = "";
		String direction = "";
		// Only the sort keys item and province are recognised, and with no key the list is ordered
		// by item ascending.
		if (sortKey != null && !sortKey.equals("")) {

			if (sortKey.equals("item")) {
				orderBy = " order by item ";
			} else if (sortKey.equals("province")) {
				orderBy = " order by Province ";
			}

			// A descending direction is added only when sortOrder is exactly "desc"; otherwise
			// order by stays ascending.
			if ("desc".equals(sortOrder)) {
				direction = " desc";
			}

		} else {
			orderBy = " order by item ";
		}

		// Uses the same where clause as the code query above, so the page is a slice of the
		// counted matches.
		String pageSql = "SELECT  Code, Item, Location, BrandPath,MainProducts FROM Code_Company " + where + orderBy
				+ direction;

		List<Object[]> companyPage = DmecDbHelper.queryPage(pageSql, pageSize, posStart);

		JSONArray companies = SqlUtils.toJsonArray(companyPage, "code,item,location,brandPath,mainProducts");

		try {
			this.result.put("codeCompany", companies);
			// totalCount is the number of all matches, not the size of this page.
			this.result.put("totalCount", codeList != null ? codeList.size() : 0);
			// An earlier search's filter lists are dropped; fillCompanyDetails sets them again when
			// something matches.
			this.result.remove("classCode");
			this.result.remove("province");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.v("exception", e.getMessage());
		}

		if (codeList != null && codeList.size() > 0) {
			String[] codeStrings = new String[codeList.size()];
			for (int i = 0; i < codeList.size(); i++) {
				// The first column of each row is cast to String to build the list of matched
				// codes.
				codeStrings[i] = (String) codeList.get(i)[0];
			}
			fillCompanyDetails(codeStrings, this.result);
		}

		return this.result;
	}

	private void fillCompanyDetails(String[] codeStrings, JSONObject result) {
		// Turns the matched codes into one in list. Example: {"A","B"} gives where 1=1 and code in
		// ( 'A','B') . That one clause then filters both the province query and the class query.
		String where = " where 1=1 ";
		for (int i = 0; i < codeStrings.length; i++) {
			if (i == 0 && i == (codeStrings.length - 1)) {
				where += "and" + " " + "code" + " in ( " + "'" + codeStrings[i] + "')" + " ";
			} else if (i == 0) {
				where += "and" + " " + "code" + " in ( " + "'" + codeStrings[i] + "'" + ",";
			} else if (i < codeStrings.length - 1) {
				where += "'" + codeStrings[i] + "'" + ",";
			} else if (i == codeStrings.length - 1) {
				where += "'" + codeStrings[i] + "'" + ")" + " ";
			}
		}

		List<Object[]> provinceRows = queryProvinces(where);
		String provinceNames = "";

		// Null rows and null provinces are skipped, and the rest are joined with a comma after
		// each one.
		for (Object[] row : provinceRows) {
			if (row != null && row[0] != null) {
				provinceNames = provinceNames + row[0].toString() + ",";
			}
		}

		List<Object[]> classList = queryClassCodes(where);

		try {
			// The class list is keyed by classCode and item, matching the two columns
			// queryClassCodes selects.
			result.put("classCode", SqlUtils.toJsonArray(classList, "classCode,item"));
			// 去掉末尾的逗号
			result.put("province", provinceNames.length() > 0 ? provinceNames.substring(0, provinceNames.length() - 1) : "");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.v("exception", e.getMessage());
		}

	}

	/**
	 * 获取搜索到的企业的地域分类
	 * 
	 * @param where
	 *            搜索条件
	 * @return 地域分类的名称列表
	 */
	private List<Object[]> queryProvinces(String where) {
		// distinct keeps each province once, however many matching companies share it.
		String sql = "select distinct Province from Code_Company " + where;
		return DmecDbHelper.queryRows(sql);

	}

	/**
	 * 获取搜索到的企业的分类代码列表
	 * 
	 * @param where
	 *            搜索条件
	 * @return 分类代码列表
	 */
	private List<Object[]> queryClassCodes(String where) {
		// The clause filters on CompanyClassView's code column, so it returns the categories of
		// every matched company.
		String sql = "select distinct classCode,item from CompanyClassView " + where;
		return DmecDbHelper.queryRows(sql);

	}

	/**
	 * 根据企业代码，获取该企业完整的信息<br>
	 * 返回结果包括企业名称应用到的Code_Company表的下列字段：<br>
	 * 企业代码[code] <br>
	 * 企业名称[item]<br>
	 * 简称[ItemEasy]<br>
	 * 英文名称[Item2]<br>
	 * 企业性质名称[codeCompanyNatureName]<br>
	 * 组织机构代码[OrgCode]<br>
	 * 税务登记号[TaxCode]<br>
	 * 营业执照号[LicenceCode]<br>
	 * 地域信息，省[Province]<br>
	 * 地域信息，市[City]<br>
	 * 企业详细地址[Location]<br>
	 * 邮政编码[ZipCode]<br>
	 * 企业网址[NetAddress]<br>
	 * 品牌图片[BrandPath]<br>
	 * 质量管理认证[QualityCertificate]<br>
	 * 企业照片[PathCompanyphotos]<br>
	 * 经营范围[OperationDesc]<br>
	 * 主营产品[MainProducts]<br>
	 * 传真[Fax]<br>
	 * 安防产品质量监督检验中心[SecQuality]<br>
	 * @param companyCode
	 * 企业代码
	 * @return
	 * 企业详情，格式为Map<String,Object> (字段名，字段值)
	 */
	public Map<String, Object> getCompany(String companyCode) {
		String where = " where code";
		Map<String, Object> map = new HashMap<String, Object>();
		// A null or empty code returns an empty map without querying.
		if (companyCode != null && !companyCode.equals("")) {
			where = where + " " + "='" + companyCode.replace("'", "''") + "'";
		} else {
			return map;
		}

		// Row values are named by columns: 20 names for the 20 values baseSql selects, in the same
		// order. Only the first matching row is returned.
		List<Map<String, Object>> list = SqlUtils.toMapList(DmecDbHelper.queryRows(baseSql + where), columns);
		if (list != null && list.size() > 0) {
			map = list.get(0);
		}
		return map;
	}

	DmecDbHelper database;

	// 企业详情的列名
	private static String columns = "code,item,itemEasy,item2,codeCompanyNatureName,OrgCode,TaxCode,"
			+ "LicenceCode,province,city,location,zipCode,netAddress,brandPath,qualityPicPath,pathCompanyphotos,"
			+ "operationDesc,mainProducts,fax,secQualityPicPath";

	// 基础sql
	private final String baseSql = "SELECT  code, item, ItemEasy, item2,"
			+ " (select item from Code_Library where code=codeCompanyNature and TypeId=8) as codeCompanyNatureName, OrgCode, TaxCode, "
			+ "LicenceCode, Province, City, Location, ZipCode, NetAddress, BrandPath,  "
			+ " QualityCertificate, PathCompanyphotos, OperationDesc, MainProducts, Fax, SecQuality"
			+ " FROM  Code_Company";

	private final String emptyText = "";

	private final String blankText = "";

}
