package unnamed;

import android.content.Context;

import java.util.List;

public class CodeClassDao {
	public CodeClassDao(Context context) {
		database = new DmecDbHelper(context);
	}

	/**
	 * 根据传进来的父分类代码，获取它下一级的分类信息列表 SELECT A.code,A.item FROM Code_Class as A
	 * 当parentCode代码为空时，查询拿出当前所有分类 返回结果包括分类代码，分类名称，该分类下的子分类个数
	 * 
	 * @param parentCode
	 *            父分类代码
	 * @return 根据父分类代码查询到的子分类列表
	 */
	public List<Object[]> queryCodeClasses(String parentCode) {
		String sql = "";
		// Each level appends two characters, and '__' matches exactly two. parentCode "0101" lists
		// codes like "010105", and num counts their own children.
		if (parentCode != null && !parentCode.equals("") && parentCode.length() > 0) {
			sql = "SELECT A.code,A.item,A.PicName,(select COUNT(*) from Code_Class as B where  B.code like A.code||'__')as num from Code_Class as A where A.code like '"
					+ parentCode.replace("'", "''") + "__' order by A.sortCode";
		} else {
			// Without parentCode, only top-level codes of length 4 are listed.
			sql = "SELECT A.code,A.item,A.PicName,(select COUNT(*) from Code_Class as B where  B.code like A.code||'__')as num from Code_Class as A WHERE length(A.code)=4 order by A.sortCode";
		}

		return DmecDbHelper.queryRows(sql);

	}

	/**
	 * 获取顶级分类（代码长度为4）列表
	 * 返回结果包括分类代码，分类名称，图片名称，描述
	 * 
	 * @return 顶级分类列表
	 */
	public List<Object[]> queryTopCodeClasses() {
		String sql = "SELECT A.code,A.item,A.PicName ,A.Describe from Code_Class as A WHERE length(A.code)=4 ";

		return DmecDbHelper.queryRows(sql);
	}

	DmecDbHelper database;
}
