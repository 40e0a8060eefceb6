/*
 * Builds SQL for searching Article_Info by a title fragment and a comma-separated list of article
 * codes. It runs that SQL through DmecDbHelper's static helpers to get either one page of rows or
 * a total count. The constructor creates a helper and calls initDatabase, printing and swallowing
 * any IOException. queryArticles and countArticles assemble equivalent filters, so the count
 * agrees with the paged list.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.util.List;

public class ArticleDao {
	
	public ArticleDao(Context context) 
	{  
		database = new DmecDbHelper(context);
		// 初始化数据库
		try 
		{
			database.initDatabase();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 查询操作 
	 * 条件是文章标题和文章分类代码 
	 * @param articleTitle 文章标题
	 * @param articleCode  文章类型代码，多个以逗号分隔
	 * @param posStart 起始位置
	 * @param pageSize 每页条数
	 * @return	搜索到的文章列表，每行依次为：文章ID 文章标题 文章类型 文章路径 创建日期
	 */
	public List<Object[]> queryArticles(String articleTitle,String articleCode,int posStart,int pageSize)
	{
		// The always-true 1=1 lets every later clause start with " and ", whether or not a title
		// was given.
		String where = " where 1=1 ";
		
		if(articleTitle!=null && !articleTitle.equals(""))
		{
			// 转义单引号，避免破坏SQL语句
			where = " where 1=1 " + " and " + "ArticleTitle like '%"+articleTitle.replace("'", "''")+"%'";
		}
		
		if(articleCode!=null &&!articleCode.equals(""))
		{
			String[] codearray = articleCode.split(",");
			
			for (int i = 0; i < codearray.length; i++) {
				// The codes are ORed together inside one outer pair of parentheses, so they bind
				// as a unit against the title condition. Example: "A,B,C" gives and
				// ((ArticleCode='A') or (ArticleCode='B') or (ArticleCode='C')), while a single
				// "A" gives and ArticleCode='A'.
				if (i == 0 && i==(codearray.length-1)) {
					where = where + " and ArticleCode " + "='" + codearray[i].replace("'", "''") + "'";
				}else if (i == 0) {
					where = where + " and ((" + "ArticleCode " + "='" + codearray[i].replace("'", "''") + "')";
				} else if (i < codearray.length-1) {
					where = where + " or (" + "ArticleCode " + "='" + codearray[i].replace("'", "''") + "')";
				} else {
					where = where + " or (" + "ArticleCode " + "='" + codearray[i].replace("'", "''") + "'))";
				}
			}
		}
					
		// articleType is the item of the Code_Library row with TypeId 14 whose Code equals the
		// article's ArticleCode.
		String columnsString = "ID,ArticleTitle,(select item from Code_Library where Article_Info.ArticleCode"+
								"=Code_Library.Code and Code_Library.TypeId=14 ) as articleType"
								+",ArticlePath,CreateDate";
		columnsString += " from Article_Info";
		
		String sql = "select "+columnsString + where+" order by CreateDate desc";
		
		// posStart is the row offset and pageSize the number of rows; rows come newest CreateDate
		// first.
		List<Object[]> list = DmecDbHelper.queryPage(sql, pageSize, posStart);
		
		return list;
	}
	
	/**
	 * 按照搜索条件，查询搜索符合条件的数据总数
	 */
	public int countArticles(String articleTitle,String articleCode)
	{
		String where = " where 1=1 ";
		
		if(articleTitle!=null && !articleTitle.equals(""))
		{
			// 转义单引号，避免破坏SQL语句
			where = " where 1=1 " + " and " + "ArticleTitle like '%"+articleTitle.replace("'", "''")+"%'";
		}
		
		if(articleCode!=null &&!articleCode.equals(""))
		{
			String[] codearray = articleCode.split(",");
			
			for (int i = 0; i < codearray.length; i++) {
				if (i == 0 && i==(codearray.length-1)) {
					where = where + " and ArticleCode " + "='" + codearray[i].replace("'", "''") + "'";
				}else if (i == 0) {
					where = where + " and ( (" + "ArticleCode " + "='" + codearray[i].replace("'", "''") + "')";
				}else if (i < codearray.length-1) {
					where = where + " or (" + "ArticleCode " + "='" + codearray[i].replace("'", "''") + "')";
				} else {
					where = where + " or (" + "ArticleCode " + "='" + codearray[i].replace("'", "''") + "'))";
				}
			}
		}
		
		String sql = "select count(*) from Article_Info"+where;
		
		long count = DmecDbHelper.queryLong(sql);
		
		// The long count is narrowed to int.
		return (int)count;
		
	}
	
	DmecDbHelper database;
}
