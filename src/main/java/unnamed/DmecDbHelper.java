/*
 * Manages one SQLCipher-encrypted database file that ships in the app's assets. initDatabase
 * copies the asset into the databases directory unless a file there already opens with the key.
 * The static query methods then share one lazily opened handle in the static database field and
 * reopen it whenever it is null or closed. Query results come back as lists of Object arrays of
 * strings.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Provides access to the encrypted database needed for the application.
 */
public class DmecDbHelper extends SQLiteOpenHelper {
	private static String dbDirectory = "/data/data/com.zenritor.bigdata.android/databases/";
	private static String dbName = "dmec.db";
	/**
	 * Shared by every static method and every instance, so closeDatabase, close and openExisting
	 * affect all callers.
	 */
	private static SQLiteDatabase database;
	private Context context;

	/**
	 * Constructs a new instance.
	 * 
	 * @param ctx
	 *            application context
	 */
	public DmecDbHelper(Context ctx) {
		// onCreate and onUpgrade do nothing, so the schema comes only from the copied asset, not
		// from this version number.
		super(ctx, dbName, null, 2);
		context = ctx;
		// The native SQLCipher libraries must load before any database call in this class.
		SQLiteDatabase.loadLibs(ctx);
		File file = new File(dbDirectory);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public static void closeDatabase() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	public static void openDatabase() {
		try {
			if(database == null || !database.isOpen()) {
				// If the open fails, the exception is only printed and callers find database null
				// or closed, which the query methods check before querying.
				database = SQLiteDatabase.openOrCreateDatabase(dbDirectory + dbName, "placeholder_db_password", null);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	public static Boolean databaseExists() {
		File dbFile = new File(dbDirectory + dbName);
		if(dbFile.exists())
			return true;
		else
			return false;
	}

	/**
	 * Open or create the database.
	 */
	public void initDatabase() throws IOException {
		// A file that exists but cannot be opened with the key is treated as missing and
		// overwritten by the asset copy.
		if (databaseExists() && canOpen()) {
			new File(dbDirectory + dbName);
		} else {
			getReadableDatabase("placeholder_db_password");

			// 拷贝数据库到databases目录
			try {
				copyFromAssets();
			} catch (IOException e) {
				e.printStackTrace();
				// A copy failure is rethrown as an Error, so callers catching IOException will not
				// intercept it.
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * 检测是否能够打开该db。
	 * 
	 * @return <b>true</b> if database opened, otherwise <b>false</b>
	 */
	private boolean canOpen() {
		SQLiteDatabase db = null;
		try {
			// Opens a separate handle only to test the key and closes it at once, leaving the
			// shared field untouched.
			db = SQLiteDatabase.openOrCreateDatabase(dbDirectory + dbName,
					"placeholder_db_password", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		if (db != null) {
			db.close();
		}
		return db != null;
	}

	/**
	 * 把assets下的数据库文件拷贝到databases目录下。
	 */
	private void copyFromAssets() throws IOException {
		InputStream inputStream = context.getAssets().open(dbName);
		String outFileName = dbDirectory + dbName;
		OutputStream outputStream = new FileOutputStream(outFileName);
		byte[] buffer = new byte[1024];
		int len;
		// Reads 1024-byte chunks until read returns -1 at end of stream; the output file was
		// truncated on open, so earlier contents are replaced.
		while ((len = inputStream.read(buffer)) > 0) {
			outputStream.write(buffer, 0, len);// 输出数据
		}
		outputStream.flush();
		outputStream.close();
		inputStream.close();
	}

	/**
	 * Open an existing database readable and writable.
	 * 
	 * @return openned database
	 */
	public SQLiteDatabase openExisting() {
		SQLiteDatabase db = null;
		if (databaseExists()) {
			// The new handle also goes into the shared field, so static queries reuse it; null is
			// returned when the file is absent.
			database = SQLiteDatabase.openOrCreateDatabase(dbDirectory
					+ dbName, "placeholder_db_password", null);
			db = database;
		}
		return db;
	}

	@Override
	public synchronized void close() {
		// Closes the shared handle but keeps the reference; openDatabase reopens it later because
		// it also checks isOpen.
		if (database != null) {
			database.close();
		}
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Nothing to do here
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Nothing to do here
	}
	
	public static List<Object[]> queryPage(String sql, int pageSize, int offset, String... args) {
		List<Object[]> list = null;
		openDatabase();
		if(database == null) {
			return list;
		}
		// offset is used directly as a row offset. For example, pageSize 20 with offset 40
		// returns rows 41 to 60.
		sql = sql + " limit " + pageSize + " offset " + offset;// 拼接limit和offset用于分页查询
		Cursor cursor = database.rawQuery(sql, args);
		list = new ArrayList<Object[]>();
		while (cursor.moveToNext()) {
			Object[] os = new Object[cursor.getColumnCount()];
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				// Every column is read as a string, so numbers come back as their text and NULL
				// becomes "".
				os[i] = cursor.getString(i) == null ? "" : cursor.getString(i);
			}
			list.add(os);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}
	
	public static List<Object[]> queryRows(String sql) {
		List<Object[]> list = null;
		openDatabase();
		if(database == null || (!database.isOpen())) {
			return list;
		}
		Cursor cursor = database.rawQuery(sql, null);
		list = new ArrayList<Object[]>();
		while (cursor.moveToNext()) {
			Object[] os = new Object[cursor.getColumnCount()];
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				os[i] = cursor.getString(i) == null ? "" : cursor.getString(i);
			}
			list.add(os);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}
	
	public static long queryLong(String sql) {
		openDatabase();
		if(database == null || (!database.isOpen())) {
			return 0L;
		}
		Cursor cursor = database.rawQuery(sql, null);
		cursor.moveToFirst();
		// Reads the first column of the first row, for example the n from a SELECT COUNT(*) query.
		// Returns 0 when the database could not be opened.
		long rowsCount = cursor.getLong(0);
		cursor.close();
		return rowsCount;
	}
}
