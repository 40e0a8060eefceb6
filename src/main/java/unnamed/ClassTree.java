/*
 * Builds JSON replies that list product classes from CodeClassDao, either the children of a given
 * parent code or the top-level classes. Each row's picName gets a "class/" prefix. The list is
 * then wrapped in a JSONArray under "data" of a single response object. The constructor seeds that
 * object with obj, data, success and msg, and every call reuses and returns it.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 得到产品分类树
 */
public class ClassTree {
	/**
	 * Keys that SqlUtils.toMapList gives to the query's columns for child rows, listed in column
	 * order.
	 */
	private static String columns = "code,item,picName,childNum";
	/**
	 * One reply object shared by both methods, so a later call changes what an earlier caller was
	 * handed.
	 */
	private JSONObject response;
	private CodeClassDao classDb;

	public ClassTree(Context context) {
		classDb = new CodeClassDao(context);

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

	public JSONObject getChildClasses(String parentCode) {
		List<Map<String, Object>> children = SqlUtils.toMapList(classDb.queryCodeClasses(parentCode), columns);
		for(Map<String, Object> child :children){
			// A null picName becomes plain "class/", and "a.png" becomes "class/a.png".
			String picName = "class/" + (child.get("picName") == null?"": child.get("picName").toString());
			child.put("picName", picName);
		}
		try {
			response.put("success", true);
			JSONArray jsonArray = new JSONArray(children);
			response.put("data", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.v("JSONException", e.getMessage());
		}
		return response;
	}
	
	public JSONObject getAllClasses(){
		// This local list shadows the static field, so top-level rows carry discribe instead of
		// childNum.
		String columns = "code,item,picName,discribe";
		List<Map<String, Object>> children = SqlUtils.toMapList(classDb.queryTopCodeClasses(), columns);
		for(Map<String, Object> child :children){
			String picName = "class/" + (child.get("picName") == null?"": child.get("picName").toString());
			child.put("picName", picName);
		}
		try {
			response.put("success", true);
			JSONArray jsonArray = new JSONArray(children);
			response.put("data", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.v("JSONException", e.getMessage());
		}
		return response;
	}
}
