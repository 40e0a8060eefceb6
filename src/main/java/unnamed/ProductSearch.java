/*
 * Answers article searches. It fetches rows from ArticleDao for a search key and type ids with
 * offset/count paging, the total match count, and the items of code library 14. All of these are
 * written into a response object reused across calls.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductSearch {
	private JSONObject response;
	private ArticleDao articleDb;
	private LibraryCodeDao libraryDb;
	/**
	 * Keys for article rows, in query column order.
	 */
	private static String articleColumns = "id,articleTitle,articleType,articlePath,createDate";

	public ProductSearch(Context context) {
		articleDb = new ArticleDao(context);
		libraryDb = new LibraryCodeDao(context);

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

	/*
	 * 得到代码库内容数据
	 */
	public List<Map<String, Object>> getLibraryItems(Integer libraryCode) {
		// Code library rows carry only code and item.
		String columns = "code,item";
		List<Map<String, Object>> rows = SqlUtils.toMapList(
				libraryDb.queryCodeLibrary(libraryCode), columns);
		return rows;
	}

	public JSONObject searchProducts(Map<String, String> mapCondition,
			int offset, int count) {
		// mapCondition must be non-null; missing keys pass null to the DAO.
		String searchKey = mapCondition.get("searchKey");
		String typeIds = mapCondition.get("typeIds");

		List<Map<String, Object>> articles = SqlUtils.toMapList(
				articleDb.queryArticles(searchKey, typeIds, offset, count),
				articleColumns);
		// The library list is fetched again on every search.
		List<Map<String, Object>> mapLibraryItems = this
				.getLibraryItems(14);
		// The count ignores offset and count, so callers can compute pages from it.
		int totalCount = articleDb.countArticles(searchKey, typeIds);
		try {
			response.put("success", true);
			JSONArray jsonArray = new JSONArray(articles);
			response.put("data", jsonArray);
			response.put("totalCount", totalCount);
			JSONArray jsonArrayLibrary = new JSONArray(mapLibraryItems);
			response.put("library", jsonArrayLibrary);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.v("JSONException", e.getMessage());
		}
		return response;
	}
}
