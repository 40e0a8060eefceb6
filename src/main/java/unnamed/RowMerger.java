/*
 * Builds one summary row for a category. queryMerged loads its rows through StandardGradeDao,
 * names the columns and folds each memo into qg. mergeRows then collapses all rows into one map
 * whose five fields hold each column's distinct non-empty values, joined with ";" in
 * first-appearance order.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 分类RowList的合并工具类。
public class RowMerger {
	private StandardGradeDao dao;

	public RowMerger(Context context) {
		dao = new StandardGradeDao(context);
	}

	/**
	 * 按分类id查询标准、标准详情、附加协议、qg、memo、QG299C，
	 * 把memo拼接到qg后面，再把所有行合并成一行返回。
	 * @param compId
	 * @return
	 */
	public Map<String, Object> queryMerged(Integer compId) {
	    List<Object[]> rows = dao.queryStandardGrades(compId);
	    // Names are matched to row positions in this order, so each row must carry these six
	    // values in exactly this sequence.
	    List<Map<String, Object>> list = SqlUtils.toMapList(rows, "standard,stdDetial,addProtocol,qg,memo,QG299C");
	    for(Map<String, Object>map : list){
	        if(map.get("qg")!= null && (! map.get("qg").toString().equals(""))){
	            if(map.get("memo") != null && (! map.get("memo").toString().equals(""))){
	                // For example, qg "A" with memo "B" becomes "A(B)". An empty memo leaves qg
	                // unchanged, and memo is dropped from the map either way.
	                map.put("qg", map.get("qg").toString() + "(" +map.get("memo").toString() + ")");
	            }
	        }
	        map.remove("memo");
	    }
		return mergeRows(list);
	}
	/**
	 * Each row is compared with all earlier rows for each column, so the work grows with the
	 * square of the row count. An empty list gives an empty map; otherwise all five keys end up
	 * present, since the first row always writes them.
	 */
	private Map<String, Object> mergeRows(List<Map<String, Object>> rows){
		Map<String,Object> newRow = new HashMap();
		int standardCount = 0;
		int stdDetialCount = 0;
			for(int i = 0; i  < rows.size(); i ++){
				standardCount = 0;
				stdDetialCount = 0;
				Map<String, Object> row = rows.get(i);
				String standard = (String) row.get("standard");
				String stdDetial = (String) row.get("stdDetial");
				String addProtocol = (String) row.get("addProtocol");
				String qg = (String) row.get("qg");
				String QG299C = (String) row.get("QG299C");
				int qg299cCount = 0;
				int qgCount = 0;
				// These counts record how many earlier rows hold the same non-empty value; a value
				// already seen is skipped, so it appears only once.
				int addProtocolCount = 0;
				// 统计前面各行中与当前行取值相同的次数
				for (int j = 0; j < i; j++){
					Map<String, Object> row2 = rows.get(j);
					String standard2 = (String) row2.get("standard");
					String stdDetial2 = (String) row2.get("stdDetial");
					String addProtocol2 = (String) row2.get("addProtocol");
					String qg2 = (String) row2.get("qg");
					String QG299C2 = (String) row2.get("QG299C");
					if((standard2 != null && (! standard2.equals("")) && standard2.equals(standard))){
						standardCount += 1;
					}else{
						standardCount += 0;
					}
					if((stdDetial2 != null && (! stdDetial2.equals("")) && stdDetial2.equals(stdDetial))){
						stdDetialCount += 1;
					}else{
						stdDetialCount += 0;
					}
					if(addProtocol2 != null && (! addProtocol2.equals("")) && addProtocol2.equals(addProtocol)){
						addProtocolCount += 1;
					}else{
						addProtocolCount += 0;
					}
					if(qg2 != null && (! qg2.equals("")) && qg2.equals(qg)){
						qgCount += 1;
					}else{
						qgCount += 0;
					}
					if(QG299C2 != null && (! QG299C2.equals("")) && QG299C2.equals(QG299C)){
						qg299cCount += 1;
					}else{
						qg299cCount += 0;
					}
				}
				// For example, standards "X", "Y", "X", "" across four rows give "X", then "X;Y";
				// the second "X" is skipped, and "" leaves "X;Y" unchanged.
				if(! (standardCount > 0)){
					// An empty value on either side adds no separator, so empty rows never
					// introduce a stray ";".
					if((newRow.get("standard")!=null && (! newRow.get("standard").equals(""))) && (standard != null && (! standard.equals("")))){
						standard = newRow.get("standard") + ";"+ standard;
					}else if((newRow.get("standard")!=null && (! newRow.get("standard").equals("")))){
						standard = (String)newRow.get("standard");
					}else if((standard != null && (! standard.equals("")))){
						standard = standard;
					}else{
						standard = "";
					}
					newRow.put("standard", standard);
				}
				if(! (stdDetialCount > 0)){
					String stdDetialNew= "";
					if((newRow.get("stdDetial")!= null && (! newRow.get("stdDetial").equals(""))) && ((stdDetial != null) && (! stdDetial.equals("")))){
						stdDetialNew = (String) newRow.get("stdDetial") + ";" + stdDetial;
					}else if(((newRow.get("stdDetial")!= null) && (! newRow.get("stdDetial").equals("")))){
						stdDetialNew = (String) newRow.get("stdDetial");
					}else if(((stdDetial != null) && (! stdDetial.equals("")))){
						stdDetialNew = stdDetial;
					}
					newRow.put("stdDetial", stdDetialNew);
				}
				if(! (addProtocolCount > 0)){
					String addProtocolNew= "";
					if((newRow.get("addProtocol")!= null && (! newRow.get("addProtocol").equals(""))) && ((addProtocol != null) && (! addProtocol.equals("")))){
						addProtocolNew = (String) newRow.get("addProtocol") + ";" + addProtocol;
					}else if(((newRow.get("addProtocol")!= null) && (! newRow.get("addProtocol").equals("")))){
						addProtocolNew = (String) newRow.get("addProtocol");
					}else if(((addProtocol != null) && (! addProtocol.equals("")))){
						addProtocolNew = addProtocol;
					}
					newRow.put("addProtocol", addProtocolNew);
				}
				if(! (qgCount > 0)){
					String qgNew= "";
					// qg already includes any memo, so "A(B)" and "A(C)" count as distinct values
					// and both appear.
					if((newRow.get("qg")!= null && (! newRow.get("qg").equals(""))) && ((qg != null) && (! qg.equals("")))){
						qgNew = (String) newRow.get("qg") + ";" + qg;
					}else if(((newRow.get("qg")!= null) && (! newRow.get("qg").equals("")))){
						qgNew = (String) newRow.get("qg");
					}else if(((qg != null) && (! qg.equals("")))){
						qgNew = qg;
					}
					newRow.put("qg", qgNew);
				}
				if(! (qg299cCount > 0)){
					if((newRow.get("QG299C")!=null && (! newRow.get("QG299C").equals(""))) && (QG299C != null && (! QG299C.equals("")))){
						QG299C = newRow.get("QG299C") + ";"+ QG299C;
					}else if((newRow.get("QG299C")!=null && (! newRow.get("QG299C").equals("")))){
						QG299C = (String)newRow.get("QG299C");
					}else if((QG299C != null && (! QG299C.equals("")))){
						QG299C = QG299C;
					}else{
						QG299C = "";
					}
					newRow.put("QG299C", QG299C);
				}
			}
		// 返回最终合并的结果。
		return newRow;
	}
}
