/*
 * Joins the first column of each product line row for a company into a comma-separated string.
 * Rows "A" and "B" give "A,B", and no rows give "".
 */
package unnamed;

import android.content.Context;

import java.util.List;

/**
 * 产品线名称字符串数据
 */
public class LineNames {
	private ProductLineDao lineDao;

	public LineNames(Context context) {
		lineDao = new ProductLineDao(context);
	}

	public String getLineNames(String companyId) {
		List<Object[]> lineRows = lineDao.queryProductLines(companyId);
		String lineName = "";
		for (Object[] row : lineRows) {
			// Null rows are skipped, but row[0] of a non-null row must be non-null.
			if (row != null) {
				lineName += row[0].toString() + ",";
			}
		}
		// Drops the trailing comma left by the loop.
		if (lineName.length() > 0) {
			lineName = lineName.substring(0, lineName.length() - 1);
		}
		return lineName;
	}
}
