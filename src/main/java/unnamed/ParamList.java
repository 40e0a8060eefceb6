/*
 * Builds a product's function parameter list. Rows from FunctionParamDao for the product id go
 * through mergeParams, which turns each into a one-key map from parameter name to display text,
 * with one map per distinct name. Then every parameter name from ParameterDao for the class code
 * that has no map yet is appended with an empty value.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 功能参数名称数据 */
public class ParamList {
	private FunctionParamDao functionParamDao;
	private ParameterDao parameterDao;

	public ParamList(Context context) {
		functionParamDao = new FunctionParamDao(context);
		parameterDao = new ParameterDao(context);
	}

	public List<Map<String, Object>> getParamList(Integer compId,
			String classCode) {
		// Raw lists: functionParams is mapped by column names, while parameters is read as
		// Object[] rows with the name at index 0.
		List functionParams = functionParamDao.queryFunctionParams(compId);
		
		List parameters = parameterDao.queryParameters(classCode);
		String columns = "paraName,  Prefix1, ParaValue1, Prefix2, ParaValue2, Prefix, ParaValue, ParaValue3, Unit, UnitAddName";
		List<Map<String, Object>> rows = SqlUtils.toMapList(functionParams, columns);
		rows = mergeParams(rows);
		List<Object[]> parameterRows = (List<Object[]>) parameters;
		// Each class parameter name is checked against every row's key. With rows [{A:"5V"}] and
		// names A, B the result is [{A:"5V"},{B:""}].
		for (Object[] parameterRow : parameterRows) {
			Boolean hasParaOne = false;
			// parameterRow[0] must be non-null or toString throws.
			String paraName = parameterRow[0].toString();
			for (Map<String, Object> row : rows) {
				Boolean hasKey = false;
				Set<String> set = row.keySet();
				for (String key : set) {
					if (paraName != null && paraName.equals(key)) {
						hasKey = true;
						break;
					}
				}
				if (hasKey) {
					hasParaOne = true;
					break;
				}
			}
			if (hasParaOne == false) //如果没有该功能参数 则添加 参数名
			{
				Map<String, Object> paramRow = new HashMap<String, Object>();
				paramRow.put(paraName, "");
				rows.add(paramRow);
			}
		}
		return rows;
	}

	/** 得到参数名称对应参数值（参数名称可能为空） */
	private List<Map<String, Object>> mergeParams(
			List<Map<String, Object>> rows) {
		// First pass: each query row becomes a one-entry map from name to formatted value, even
		// when rows share a name.
		List<Map<String, Object>> listTemp = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			Map<String, Object> map = new HashMap<String, Object>();
			String paraName = (String) row.get("paraName");
			// 区间参数
			String lowerBound = "";
			// The lower bound is Prefix1 followed by ParaValue1 after
			// StringUtils.trimTrailingZeros; either part may be absent.
			if (row.get("Prefix1") != null)
				lowerBound += (String) row.get("Prefix1");
			if (row.get("ParaValue1") != null)
				lowerBound += StringUtils.trimTrailingZeros((String) row
						.get("ParaValue1"));
			String upperBound = "";
			if (row.get("Prefix2") != null)
				upperBound += (String) row.get("Prefix2");
			if (row.get("ParaValue2") != null)
				upperBound += StringUtils.trimTrailingZeros((String) row
						.get("ParaValue2"));
			String betweenV = "";
			// Range shape: both bounds give "lo~hi", only a lower bound gives "≥lo", only an upper
			// bound gives "≤hi", and neither gives "".
			if (!lowerBound.equals("") && !upperBound.equals("")) {
				betweenV = lowerBound + "~" + upperBound;
			} else if (!lowerBound.equals("")) {
				betweenV = "≥"+lowerBound;
			} else if (!upperBound.equals("")) {
				betweenV = "≤"+upperBound;
			}
			// 具体值参数
			String paramV = "";
			if (row.get("Prefix") != null)
				paramV += (String) row.get("Prefix");
			if (row.get("ParaValue") != null)
				paramV += StringUtils.trimTrailingZeros((String) row
						.get("ParaValue"));
			// 拼接区间和具体值
			if (!betweenV.equals("") && !paramV.equals("")) {
				paramV = betweenV + ";" + paramV;
			} else if (paramV.equals("")) {
				paramV = betweenV;
			}
			// 量纲
			if (row.get("UnitAddName") != null) {
				if (paramV != null && paramV.equals(""))
					paramV += (String) row.get("UnitAddName");
			}
			if (row.get("Unit") != null) {
				if (paramV != null && !paramV.equals(""))
					paramV += (String) row.get("Unit");
			}

			// ParaValue3 is appended to a non-empty value or stands alone as the whole value.
			String paraV3 = (String) row.get("ParaValue3");
			if (paramV != null && !paramV.equals("") && paraV3 != null
					&& !paraV3.equals("")) {
				paramV += paraV3;
			} else if (paraV3 != null && !paraV3.equals("")) {
				paramV = paraV3;
			}

			// A null paraName becomes a null key here.
			map.put(paraName, paramV);
			listTemp.add(map);
		}

		// 利用map的key唯一性再合并
		String paramV = "";
		List<Map<String, Object>> listAll = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> map : listTemp) {
			Boolean hasKey = false;
			// Each first-pass map holds exactly one key, so next() never fails.
			String keyStr = map.keySet().iterator().next();
			Map<String, Object> merged = null;

			// Linear search of the merged list, quadratic in the row count.
			for (Map<String, Object> map2 : listAll) {
				if (map2.containsKey(keyStr)) {
					paramV = (String) map2.get(keyStr);
					hasKey = true;
					merged = map2;
					break;
				}
			}
			if (hasKey) {
				// The name's one entry gets the later value joined with ";" when both are
				// non-empty, otherwise whichever is non-empty: A:"x" then A:"y" give [A:"x;y"].
				merged.put(keyStr,
						(paramV != null && !paramV.equals("")
								&& map.get(keyStr) != null && !"".equals(map
								.get(keyStr))) ? (paramV + ";" + (String) map
								.get(keyStr))
								: (paramV != null && !paramV.equals("")) ? paramV
										: (String) map.get(keyStr));
			} else {
				// The first occurrence of a name is kept as is; later ones are merged into it.
				listAll.add(map);
			}
		}

		return listAll;
	}
}
