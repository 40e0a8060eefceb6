/*
 * Reads App_News through DmecDbHelper's static helpers in three ways: the first three home-page
 * items, one page of items whose title matches a keyword (returned as a JSON string under "data"),
 * and the full detail of one item.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsDao {
	private DmecDbHelper database;
	private String tableName = "App_News";

	public NewsDao(Context context) {
		database = new DmecDbHelper(context);
	}

	public List<Object[]> getHomeNews() {

		// limit 0,3 keeps at most three rows, and with no order by, which three is up to the
		// database.
		String sql = "SELECT id, title,newsDate,clickNum,newsPic FROM  " + tableName + "  where 1=1 and isHomePage=1 limit 0,3";
		List<Object[]> list = DmecDbHelper.queryRows(sql);

		return list;
	}

	public String getNewsJson(int posStart, String keyword) throws JSONException {

		String columns = "id,title,newsDate,clickNum,newsPic";

		String sql = "select id,title,newsDate,clickNum,newsPic from App_News ";
		// only titles holding the search word; an empty word matches every title
		sql += "where title like ? ";

		int pageSize = 15;

		// Pages are fixed at 15 rows from posStart. The keyword is bound to the ? placeholder
		// wrapped in % wildcards, so its quotes need no escaping.
		List<Object[]> list = DmecDbHelper.queryPage(sql, pageSize, posStart, "%" + keyword + "%");

		JSONArray array = SqlUtils.toJsonArray(list, columns);
		JSONObject results = new JSONObject().put("data", array);

		return results.toString();
	}

	public List<Object[]> getNewsDetail(Integer id) {

		String columns = "select id,title,author,date(newsDate),clickNum,newsPic,"
				+ "(select item from Code_Library where typeid=17 and code=" + id
				+ ") as newsSourceName,newsContent from App_News";

		String where = "";
		// A null id removes the filter and returns every item; otherwise id is compared as quoted
		// text.
		if (id != null) {
			where = " where 1=1  and id='" + id + "'";
		} else {
			where = " where 1=1 ";
		}

		String sql = columns + where;
		List<Object[]> list = DmecDbHelper.queryRows(sql);

		return list;

	}
}
