/*
 * Lists the contacts in Code_CompanyMans for one company code, with single quotes in the code
 * doubled, or for every company when the code is null or empty. Each contact's duty is shown as
 * the item of the Code_Library row with TypeId 10, aliased dutyType.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class CompanyManagerDao {

	public CompanyManagerDao(Context context) {
		database = new DmecDbHelper(context);
	}

	private DmecDbHelper database;

	public List<Object[]> queryManagers(String companyCode) {

		String columns = "Name,Phone,Mobile,Email,"
				+ "(select Item from Code_Library where TypeId=10 and Code_Library.code=Code_CompanyMans.duty)";
		String where = "";
		if (companyCode != null && !companyCode.equals("")) {
			where = " where 1=1 " + " and " + "CompanyCode ='" + companyCode.replace("'", "''")
					+ "'";
		} else {
			where = " where 1=1 ";
		}

		String sql = "select" + " " + columns + " as dutyType"
				+ " from Code_CompanyMans" + where;

		List<Object[]> list = DmecDbHelper.queryRows(sql);

		return list;
	}

}
