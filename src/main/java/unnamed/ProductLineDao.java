/*
 * Lists the LineName values in Code_CompanyPrdLine for one company code, with single quotes
 * doubled; a null or empty code returns every product line.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class ProductLineDao {

	public ProductLineDao(Context context) {
		database = new DmecDbHelper(context);
	}

	public List<Object[]> queryProductLines(String companyCode) {

		// 产品系列表
		String pTable = "Code_CompanyPrdLine";
		// 列信息
		String columns = "LineName";
		// 查询语句
		String sql = "select ";
		// 条件语句
		String where = "";

		// 将 列信息， 条件语句， 表名 拼起来
		if (companyCode != null && !"".equals(companyCode)) {
			where = " where 1=1 " + " and " + "CompanyCode=" + "'" + companyCode.replace("'", "''")
					+ "'";
		} else {
			where = " where 1=1 ";
		}

		sql += (columns + " from " + pTable + " " + where);

		// 执行查询操作
		List<Object[]> list = DmecDbHelper.queryRows(sql);

		return list;
	}

	DmecDbHelper database;
}
