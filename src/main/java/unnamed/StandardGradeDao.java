/*
 * Fetches Stand_Grade rows, with the quality grade and memo looked up in Code_ClassQG by QGID,
 * through DmecDbHelper.queryRows. Returns the rows for one compId, or every row when compId is
 * null.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class StandardGradeDao {
	private DmecDbHelper dbHelper ;
	public StandardGradeDao(Context context) {
		dbHelper = new DmecDbHelper(context);
	}
	public List<Object[]>	queryStandardGrades(Integer compId) {
		String sql = "select Standard,StdDetail,AddAddProtocol,(select ManufactureQG from Code_ClassQG where Stand_Grade.QGID=Code_ClassQG.ID)as qg,(select Memo from Code_ClassQG where Stand_Grade.QGID=Code_ClassQG.ID)as memo,QG299C from Stand_Grade";
		if (compId != null) {
			sql += " where 1=1  and compId='" + compId + "'";
		} else {
			sql += " where 1=1 ";
		}
		return DmecDbHelper.queryRows(sql);
	}
	
}
