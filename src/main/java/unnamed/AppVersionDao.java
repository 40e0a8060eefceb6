/*
 * Reads and updates the data-version row in App_DataVersion. Reads go through the static
 * DmecDbHelper.queryRows. Updates open the database through this instance's helper and close it
 * after writing.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class AppVersionDao {

	private DmecDbHelper database;
	private String tableName = "App_DataVersion";

	public AppVersionDao(Context context) {
		database = new DmecDbHelper(context);
	}

	// 获得数据版本名称
	public String getVersionName() {
		String versionName = "";
		String sql = "select versionName from " + tableName;

		List<Object[]> rows = DmecDbHelper.queryRows(sql);

		// Only the first column of the first row is used; with no rows, the empty string is
		// returned.
		if (rows != null && rows.size() > 0) {
			versionName = rows.get(0)[0].toString();
		}

		return versionName;
	}

	// 修改版本信息
	public void updateVersion(ContentValues values, String whereClause, String[] whereArgs) {

		SQLiteDatabase db = database.openExisting();
		// When openExisting returns null, the update is skipped and the caller gets no signal.
		if (db != null) {
			db.update(tableName, values, whereClause, whereArgs);
			db.close();
		}
	}

}
