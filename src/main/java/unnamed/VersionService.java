/*
 * Reads and writes the app version record through AppVersionDao; updateVersion stores one string
 * as both the name and the code.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

public class VersionService {
	private Context context;
	private AppVersionDao store;

	public VersionService(Context context) {
		this.context = context;
		store = new AppVersionDao(context);
	}

	public String getVersion() {
		String versionName = store.getVersionName();
		return versionName;
	}

	public void updateValues(ContentValues values) {
		// Passes "" as the selection and null arguments; which rows change is decided by
		// AppVersionDao.
		store.updateVersion(values, "", null);
	}

	public void updateVersion(String versionName){
		ContentValues values = new ContentValues();
		values.put("versionName", versionName);
		// versionCode receives the name string as well.
		values.put("versionCode", versionName);
		updateValues(values);
	}
}
