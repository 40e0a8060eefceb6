/*
 * Returns code and item pairs from Code_Library, filtered by typeId when one is given and
 * unfiltered when it is null. The constructor also runs initDatabase and prints any IOException.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.util.List;

public class LibraryCodeDao {

	public LibraryCodeDao(Context context) {
		database = new DmecDbHelper(context);
		// 初始化数据库
		try {
			database.initDatabase();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/******
	 * 根据类型id来获得代码值
	 * 
	 * @param codeTypeId
	 *            类型id
	 * @return 一个列表 列表元素为(代码，值)
	 */
	public List<Object[]> queryCodeLibrary(Integer codeTypeId) {

		String columns = "code,item";
		String sql = "select " + columns;

		String where = "";

		// codeTypeId is compared as quoted text, so 14 becomes typeId='14'.
		if (codeTypeId != null) {
			where = " where 1=1 " + " and " + "typeId='" + codeTypeId + "'";
		} else {
			where = " where 1=1 ";
		}

		sql += " from Code_Library " + where;

		List<Object[]> list = DmecDbHelper.queryRows(sql);

		return list;
	}

	DmecDbHelper database;
}
