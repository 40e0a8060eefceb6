/*
 * Loads the Func_Para rows for one compId, or every row when id is null. Each row's parameter name
 * is resolved from Code_Parameter and its added unit's name from Code_Unit.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class FunctionParamDao 
{
	
	private DmecDbHelper database;
	
	public FunctionParamDao(Context context)
	{
		database = new DmecDbHelper(context);
	}
	
	/******
	 * 根据id来查询到该id下对应的功能项参数值
	 * 
	 * @param id  功能项代码
	 * @return  返回目标功能项的参数列表
	 */
	public List<Object[]> queryFunctionParams(Integer id)
	{
		//查询符合要求的参数和其单位
		//Code_Unit  单位代码表
		//Func_Para  功能参数表
		String columns = "(select ParaName from Code_Parameter where Code_Parameter.ID=Func_Para.ParaID) as paraName"+
						 ",  Prefix1, ParaValue1, Prefix2, ParaValue2, Prefix, ParaValue, ParaValue3, Unit"+
						 ", (select item from Code_Unit where Code_Unit.code=Func_Para.UnitAdd) as unitAddName";
		String sql = "SELECT " + columns +
					" FROM  Func_Para";
		String where;
		// The Integer is compared as quoted text, so 5 becomes compId='5'.
		if(id!=null )
		{
			where = " where 1=1 " + " and " + "compId='" + id + "'";
		}
		else
		{
			where = " where 1=1 ";
		}
		
		sql += where;
		
		List<Object[]> list = DmecDbHelper.queryRows(sql);
		
		return list;
	}
}
