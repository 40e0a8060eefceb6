/*
 * Reads news through NewsDao. It offers the home list as row maps or as a JSON reply with success
 * and data, plus one item's detail as a map holding obj, success and a message that says whether
 * it was found.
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

public class NewsService {
	private Context context;
	private NewsDao newsDb;
	/**
	 * Keys for detail rows, in the detail query's column order.
	 */
	private static String newsColumns = "id,title,author,newsDate,clickNum,newsPic,newsSourceName,newsContent";

	public NewsService(Context context) {
		this.context = context;
		newsDb = new NewsDao(context);
	}

	public List<Map<String, Object>> listNews() {
		// Home list rows carry only these five keys, not author or content.
		String columns = "id,title,newsDate,clickNum,newsPic";
		List<Map<String, Object>> rows = SqlUtils.toMapList(newsDb.getHomeNews(), columns);
		return rows;
	}

	public JSONObject getNewsJson() {
		// Built fresh on each call, so replies do not share state.
		JSONObject jsonObj = new JSONObject();
		List<Map<String, Object>> newsList = listNews();
		try {
			jsonObj.put("success", true);
			JSONArray jsonArray = new JSONArray(newsList);
			jsonObj.put("data", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.v("JSONException", e.getMessage());
		}
		return jsonObj;
	}

	public Map<String, Object> getNewsDetail(Integer id) {
		Map<String, Object> mapResult = new HashMap<String, Object>();
		List<Map<String, Object>> rows = SqlUtils.toMapList(newsDb.getNewsDetail(id), newsColumns);
		// Only the first row is used; no rows give success false and the deleted-item message with
		// no obj key.
		if (rows != null && rows.size() > 0) {
			Map<String, Object> row = rows.get(0);
			mapResult.put("obj", new JSONObject(row));
			mapResult.put("success", true);
			mapResult.put("msg", "找到对应资讯");
		} else {
			mapResult.put("success", false);
			mapResult.put("msg", "资讯已被删除");
		}
		return mapResult;
	}
}
