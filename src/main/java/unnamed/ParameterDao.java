/*
 * Lists the parameter names in Code_Parameter that apply to a category code: those defined on the
 * code itself, plus those on each ancestor code that are marked heredity=1. A null or empty code
 * returns every parameter.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class ParameterDao {

	public ParameterDao(Context context) {
		database = new DmecDbHelper(context);
	}

	/***
	 * 根据分类代码查询到符合条件的属性列表， 条件：<br>
	 * 1.属性的分类代码和传进来的参数一样 <br>
	 * 2.参数分类代码去掉最后2个字符后的分类代码和传进来的参数的分类代码相等，且子属性继承父属性
	 * 
	 * @param classCode
	 *            分类代码
	 * @return 属性列表 返回结果包括 属性名称 [ParaName]
	 */
	public List<Object[]> queryParameters(String classCode) {

		String columns = "ParaName";
		String sql = "SELECT " + columns + " FROM " + " Code_Parameter"
				+ " model";

		String where = "";
		if (classCode != null && !classCode.equals("")) {
			// 当ClassCode的值和参数的ClassCode的值相等 可以传进来
			where = " where 1=1 " + " and " + "(" + " model.classCode = '"
					+ classCode.replace("'", "''") + "'";
			// Each pass cuts the last two characters while at least six remain, so ancestors stop
			// at four characters. Example: "01020304" adds "010203" and then "0102". The classCode
			// parameter itself is overwritten.
			while (classCode.length() >= 6) {
				classCode = classCode.substring(0, classCode.length() - 2);
				where += " or ( model.classCode = '" + classCode.replace("'", "''")
						+ "' and model.heredity=1)";
			} // 当ClassCode的值减去后两个字符后的子字符等于参数的ClassCode 且参数可被继承 可以传进来
			where += ")" + " ";
		} else {
			where = " where 1=1 ";
		}

		sql = sql + where;
		List<Object[]> list = DmecDbHelper.queryRows(sql);

		return list;
	}

	private DmecDbHelper database;
}
