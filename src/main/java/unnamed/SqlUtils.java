/*
 * Turns raw query rows (Object arrays) into JSON or maps by pairing each position with a name from
 * a comma-separated column list. Also builds LIKE-based WHERE clauses for keyword search.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQl处理辅助类
 */
public class SqlUtils {
	/**
	 * 将RowList转换为对应的json数组
	 * 
	 * @param rows
	 * @param columns
	 * @return
	 */
	public static JSONArray toJsonArray(List<Object[]> rows, String columns){
		JSONArray jsonarray = new JSONArray();
		for (Object[] row : rows) {
			JSONObject jsonobj = new JSONObject();
			// Names are trimmed, so "a, b" and "a,b" give the same keys; row element i goes under
			// name i.
			String[] fields = columns.split(",");
			for(int i = 0; i < fields.length; i++){
			try {
					// A failed put is logged and skipped, leaving only that key out while the rest
					// of the row is kept.
					jsonobj.put(fields[i].trim(),row[i]);
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("JSONException",e.getMessage());
				}
			}
			jsonarray.put(jsonobj);
		}
		return jsonarray;
	}

	/**
	 * 将RowList转换成对应的Map，和toJsonArray对应
	 */
	public static List<Map<String, Object>> toMapList(List<Object[]> rows, String columns){
		List<Map<String, Object>> result = new ArrayList<>();
		for (Object[] row : rows) {
			Map<String, Object> map = new HashMap<>();
			String[] fields = columns.split(",");
			for(int i=0; i<fields.length; i++){
				// Unlike toJsonArray, nothing is caught here: each row needs at least as many
				// elements as names, and extra elements are ignored.
				map.put(fields[i].trim(), row[i]);
			}
			result.add(map);
		}
		return result;
	}

	/**
	 * 构建查询sql的where条件对应的sql片段
	 * 
	 * @param keyword
	 *            查询的关键字（可能有多个关键字，多个关键字请用空格分隔，如：武器 枪 ）
	 * @param columns
	 *            查询的数据列，多列请用逗号分隔也就是在表名中的列名，如oname,mname,ocon,mcon）
	 * @return where条件对应的sql片段
	 */
	public static String buildSearchWhere(String keyword, String columns) {
	    final String and = " and ( UPPER(";
	    final String or_ = " or UPPER(";
	    final String like = ") like '%";
	    final String per = "%' ";
	    final String paR = ")";
	    
		// The always-true "1 = 1" lets every keyword group start with "and"; with no keyword or no
		// columns the clause matches all rows.
		String where = " where 1 = 1 ";
		if (!(keyword == null || keyword.equals("") || columns == null || columns.equals(""))) {
			String[] keywords = keyword.split("\\s+");
			String[] columnNames = columns.split(",");
			for (String key : keywords) {// 关键字分次查询
				// 单引号转义，避免破坏sql语句
				String safeKey = key.toUpperCase().replace("'", "''");
				for (int i = 0; i < columnNames.length; i++) {
					// For example, keyword "gun" over "a,b" appends " and ( UPPER(a) like '%GUN%'
					// or UPPER(b) like '%GUN%')". Each further keyword adds another group, so a
					// row must match every keyword in at least one column.
					if (i == 0 && i == columnNames.length - 1) {
						// 一个字段
						where += and + columnNames[i] + like + safeKey
								+ "%'" + paR;
					} else if (i == 0) {
						// 第一个字段，第一次不需要or
						where += and + columnNames[i] + like + safeKey
								+ per;

					} else if (i < columnNames.length - 1) {
						// 中间字段需要加or
						where += or_ + columnNames[i] + like + safeKey
								+ per;

					} else {
						// 最后一个字段，补上")"
						where += or_ + columnNames[i] + like + safeKey
								+ "%'" + paR;
					}
				}
			}
		}
		return where;
	}
}
