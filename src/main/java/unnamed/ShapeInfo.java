/*
 * Collapses a product's shape and size rows from ShapeSizeDao into one map. For each of encap,
 * shapeSize, photo and shapeChart, distinct non-empty values are joined with ";" in first-seen
 * order. encap_shapeSize lists each row's encap and size as "encap:size" entries joined with ";",
 * without de-duplication.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 外观及尺寸影像数据
 * 
 */
public class ShapeInfo {
	private ShapeSizeDao shapeDb;

	public ShapeInfo(Context context) {
		shapeDb = new ShapeSizeDao(context);
	}

	public Map<String, Object> getShapeInfo(Integer compId) {
		// Keys read by mergeShapeRows.
		String columns = "encap,shapeSize,photo,shapeChart";
		List<Map<String, Object>> rows = SqlUtils.toMapList(
				shapeDb.queryShapeSizes(compId), columns);
		return mergeShapeRows(rows);
	}

	private Map<String, Object> mergeShapeRows(List<Map<String, Object>> rows) {
		Map<String, Object> mapMergedShapeSize = new HashMap<String, Object>();
		String encap = "", shapeSize = "", photo = "", shapeChart = "";
		String encapSizeText = "", encapshapesize = "";
		// Each row k is compared with every earlier row, so the work is quadratic in the row
		// count.
		for (int k = 0, len = rows.size(); k < len; k++) {
			Map<String, Object> row = rows.get(k);
			encap = (String) row.get("encap");
			shapeSize = (String) row.get("shapeSize");
			// Encap "SOP" with size "5x4" adds "SOP:5x4;". Encap alone leaves "SOP:", whose colon
			// is swapped for ";" to give "SOP;". Size alone adds "5x4;". Neither leaves the text
			// as it was, since the last ";" is replaced by ";".
			if (encap != null && !encap.equals(""))
				encapSizeText += encap + ":";
			if (shapeSize != null && !shapeSize.equals(""))
				encapSizeText += shapeSize + ";";
			else if (encapSizeText.length() > 0)
				encapSizeText = encapSizeText.substring(0, encapSizeText.length() - 1) + ";";
			photo = (String) row.get("photo");
			shapeChart = (String) row.get("shapeChart");

			// 是否之前有类似的
			int countEncap = 0, countShapeSize = 0, countPhoto = 0, countShapeChart = 0;
			String tmpEncap = "", tmpShapeSize = "", tmpPhoto = "", tmpShapeChart = "";
			for (int j = 0, len2 = k; j < len2; j++) {
				Map<String, Object> row2 = rows.get(j);
				tmpEncap = (String) row2.get("encap");
				tmpShapeSize = (String) row2.get("shapeSize");
				tmpPhoto = (String) row2.get("photo");
				tmpShapeChart = (String) row2.get("shapeChart");
				if (tmpEncap != null && !tmpEncap.equals("")
						&& tmpEncap.equals(encap))
					countEncap += 1;
				else
					countEncap += 0;
				if (tmpShapeSize != null && !tmpShapeSize.equals("")
						&& tmpShapeSize.equals(shapeSize))
					countShapeSize += 1;
				else
					countShapeSize += 0;
				if (tmpPhoto != null && !tmpPhoto.equals("")
						&& tmpPhoto.equals(photo))
					countPhoto += 1;
				else
					countPhoto += 0;
				if (tmpShapeChart != null && !tmpShapeChart.equals("")
						&& tmpShapeChart.equals(shapeChart))
					countShapeChart += 1;
				else
					countShapeChart += 0;
			}
			// encap去重
			if (countEncap == 0) {

				String strTmp = "";
				// Existing and new non-empty values join as "old;new"; otherwise the non-empty one
				// is kept, or "" if neither. Encaps SOP, SOP, QFN give "SOP;QFN".
				if (mapMergedShapeSize.get("encap") != null
						&& !mapMergedShapeSize.get("encap").equals("")
						&& encap != null && !encap.equals(""))
					strTmp = mapMergedShapeSize.get("encap") + ";" + encap;
				else if (mapMergedShapeSize.get("encap") != null
						&& !mapMergedShapeSize.get("encap").equals(""))
					strTmp = (String) mapMergedShapeSize.get("encap");
				else if (encap != null && !encap.equals(""))
					strTmp = encap;

				// With at least one row all four keys exist, possibly as ""; with no rows only
				// encap_shapeSize is set.
				mapMergedShapeSize.put("encap", strTmp);
			}
			// shapeSize去重
			if (countShapeSize == 0) {

				String strTmp = "";
				if (mapMergedShapeSize.get("shapeSize") != null
						&& !mapMergedShapeSize.get("shapeSize").equals("")
						&& shapeSize != null && !shapeSize.equals(""))
					strTmp = mapMergedShapeSize.get("shapeSize") + ";"
							+ shapeSize;
				else if (mapMergedShapeSize.get("shapeSize") != null
						&& !mapMergedShapeSize.get("shapeSize").equals(""))
					strTmp = (String) mapMergedShapeSize.get("shapeSize");
				else if (shapeSize != null && !shapeSize.equals(""))
					strTmp = shapeSize;
				mapMergedShapeSize.put("shapeSize", strTmp);
			}
			// photo去重
			if (countPhoto == 0) {

				String strTmp = "";
				if (mapMergedShapeSize.get("photo") != null
						&& !mapMergedShapeSize.get("photo").equals("")
						&& photo != null && !photo.equals(""))
					strTmp = mapMergedShapeSize.get("photo") + ";" + photo;
				else if (mapMergedShapeSize.get("photo") != null
						&& !mapMergedShapeSize.get("photo").equals(""))
					strTmp = (String) mapMergedShapeSize.get("photo");
				else if (photo != null && !photo.equals(""))
					strTmp = photo;

				mapMergedShapeSize.put("photo", strTmp);
			}
			// shapeChart去重
			if (countShapeChart == 0) {

				String strTmp = "";
				if (mapMergedShapeSize.get("shapeChart") != null
						&& !mapMergedShapeSize.get("shapeChart").equals("")
						&& shapeChart != null && !shapeChart.equals(""))
					strTmp = mapMergedShapeSize.get("shapeChart") + ";"
							+ shapeChart;
				else if (mapMergedShapeSize.get("shapeChart") != null
						&& !mapMergedShapeSize.get("shapeChart").equals(""))
					strTmp = (String) mapMergedShapeSize.get("shapeChart");
				else if (shapeChart != null && !shapeChart.equals(""))
					strTmp = shapeChart;

				mapMergedShapeSize.put("shapeChart", strTmp);
			}
		}
		// Drops the final ";", so "SOP:5x4;QFN;" becomes "SOP:5x4;QFN".
		encapshapesize = encapSizeText.length() > 0 ? encapSizeText.substring(0,
				encapSizeText.length() - 1) : "";
		mapMergedShapeSize.put("encap_shapeSize", encapshapesize);
		return mapMergedShapeSize;
	}
}
