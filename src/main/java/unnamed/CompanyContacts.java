/*
 * Groups a company's contact rows from CompanyManagerDao by their dutyType value. It returns a map
 * from each dutyType to the list of rows carrying name, phone, mobile and email.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公司名录
 * 
 */
public class CompanyContacts {
	private CompanyManagerDao contactDao;

	public CompanyContacts(Context context) {
		contactDao = new CompanyManagerDao(context);
	}

	public Map<String, Object> getContactsByType(String companyId) {
		String columns = "name,phone,mobile,email,dutyType";
		List<Map<String, Object>> contactList = SqlUtils.toMapList(
				contactDao.queryManagers(companyId), columns);
		Map<String, Object> mapAll = new HashMap<String, Object>();
		String dutyType = "";
		List<Map<String, Object>> contactTemps = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> man : contactList) {
			// dutyType is read and then removed, so the grouped rows keep only the contact fields;
			// a null dutyType is grouped under a null HashMap key.
			dutyType = (String) man.get("dutyType");
			man.remove("dutyType");

			// The first contact of a type starts a new list and later ones append to it, so types
			// A, B, A give {A:[c1,c3], B:[c2]}.
			if (mapAll.containsKey(dutyType)) {
				contactTemps = (List<Map<String, Object>>) mapAll.get(dutyType);
				contactTemps.add(man);
				mapAll.put(dutyType, contactTemps);
			} else {
				contactTemps = new ArrayList<Map<String, Object>>();
				contactTemps.add(man);
				mapAll.put(dutyType, contactTemps);
			}
		}
		return mapAll;
	}
}
