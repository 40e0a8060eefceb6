/* Part of the stand-in server (see StubServer): runs a seed SQL file from stubserver/data into a database. */
package stubserver;

import android.database.sqlite.SQLiteDatabase;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class Seeds {
    private Seeds() {
    }

    /** Runs each ";"-ended statement of data/NAME (a line starting with "--" is a comment). */
    static void load(SQLiteDatabase db, String name) throws Exception {
        InputStream in = Seeds.class.getResourceAsStream("data/" + name);
        if (in == null) {
            return;
        }
        String sql = new String(StubServer.readAll(in), StandardCharsets.UTF_8);
        StringBuilder stmt = new StringBuilder();
        db.beginTransaction();
        try {
            for (String line : sql.split("\n")) {
                if (line.trim().startsWith("--")) {
                    continue;
                }
                stmt.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    db.execSQL(stmt.toString());
                    stmt.setLength(0);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
