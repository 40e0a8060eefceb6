/*
 * Assembles a company detail reply under obj of a reused response object. It combines the company
 * row from CompanyDao, the product line names joined by LineNames, and the contacts grouped by
 * CompanyContacts. Search requests go straight to CompanyDao.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 得到公司相关信息
 */
public class CompanyInfo {
	private final String codeKey = "Code_Company";
	private CompanyDao companyDb; // 公司基本数据
	private CompanyContacts contacts; // 公司名录
	private LineNames lineNames; // 产品线名称
	/**
	 * Seeded in the constructor; each detail call overwrites success and obj and returns this same
	 * object.
	 */
	private JSONObject response;

	public CompanyInfo(Context context) {
		companyDb = new CompanyDao(context);
		contacts = new CompanyContacts(context);
		lineNames = new LineNames(context);

		try {
			response = new JSONObject();
			response.put("obj", "");
			response.put("data", "");
			response.put("success", true);
			response.put("msg", "");
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("jsonMsg", e.getMessage());
		}
	}

	/*
	 * 得到公司详细信息
	 */
	public JSONObject getCompanyDetail(String companyId) {
		Map<String, Object> mapResult = new HashMap<String, Object>();
		// A null id or an empty company row leaves mapResult empty, so the reply still has success
		// true and obj as an empty JSON object.
		if (companyId != null) {
			Map<String, Object> company = companyDb.getCompany(companyId);
			if (company != null && company.keySet().size() > 0) {
				String lineName = lineNames.getLineNames(companyId);
				Map<String, Object> companyMans = contacts.getContactsByType(companyId);

				mapResult.put("lineName", lineName);
				// Nested maps are wrapped in JSONObject so they end up as objects inside obj.
				mapResult.put("codeCompanyMans", new JSONObject(companyMans));
				mapResult.put("company", new JSONObject(company));
			}
		}
		try {
			response.put("success", true);
			response.put("obj", new JSONObject(mapResult));
		} catch (JSONException e) {
			e.printStackTrace();
			Log.v("JSONException", e.getMessage());
		}
		return response;
	}

	/*
	 * 公司信息检索
	 */
	public JSONObject searchCompanies(Map<String, String> mapCondition) {
		// Returns CompanyDao's own reply and leaves the shared response untouched.
		return companyDb.searchCompanies(mapCondition);
	}
}
