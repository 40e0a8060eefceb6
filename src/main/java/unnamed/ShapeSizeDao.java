/*
 * Fetches encapsulation, shape size, photo and shape chart rows from Shape_Size through
 * DmecDbHelper.queryRows, for one compId, or for every row when compId is null.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class ShapeSizeDao {
	private DmecDbHelper dbHelper ;
	public ShapeSizeDao(Context context) {
		dbHelper = new DmecDbHelper(context);
	}
	public List<Object[]>	queryShapeSizes(Integer compId) {
		String sql = "select Encap,ShapeSize,Photo,ShapeChart from Shape_Size";
		if (compId != null) {
			sql += " where 1=1  and compId='" + compId + "'";
		} else {
			sql += " where 1=1 ";
		}
		return DmecDbHelper.queryRows(sql);
	}

}
