/*
 * Part of the stand-in server (see StubServer), not the real back end: login on both bases, register,
 * behaviour log, personal info and password, authority check, suggestions, and the app / offline-data
 * version answers and downloads (data/account.sql; the APK stand-in under files/app/).
 */
package stubserver;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.UUID;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

/**
 * Registers account, suggestion and version handlers on a StubServer. Each handler reads request
 * parameters, runs SQL on the server's database through exec, count and s.rows, and answers with
 * Reply.json built by result or list, or with raw bytes or XML. A login inserts an App_Session
 * row, and its id goes back to the app as JSESSIONID. The version answers read the newest
 * App_Release row and the versionName stored inside the database file that CatalogueApi.dmecDb
 * returns.
 */
final class AccountApi {
    private AccountApi() {
    }

    static void register(StubServer s) {
        s.route("url_app_json_user_login", r -> {
            // LoginActivity reads the keys; BaseFragment's background re-login reads the encrypted copy in "result"
            JSONObject login = login(s, r);
            // The login keys appear twice: plainly at top level, and as the encrypted text of the
            // same JSON under "result"; a failed login is sent the same way.
            return Reply.json(new JSONObject(login.toString()).put("result", StubServer.encrypt(login.toString())));
        });
        // This base answers only the encrypted copy under "result", with no plain keys beside it.
        s.route("appUser_login", r -> Reply.json(new JSONObject().put("result", StubServer.encrypt(login(s, r).toString()))));
        s.route("appUser_register", r -> registerUser(s, r));
        s.route("appUserBehaviorApp_AddAction", r -> {
            // nullif stores NULL rather than '' for an empty userId or compId; the reply is
            // success whatever count exec returns.
            exec(s, "INSERT INTO App_UserBehavior (userId, modleName, behaviorType, compId, actionTime)"
                    + " VALUES (nullif(?, ''), ?, ?, nullif(?, ''), datetime('now', 'localtime'))",
                    r.get("userId"), r.get("modleName"), r.get("behaviorType"), r.get("compId"));
            return result(true, "");
        });
        // An empty name, company or mobile keeps the stored value, but duty is set as sent, even
        // to ''. Matching on both userId and password means a wrong password changes 0 rows and
        // gives the failure message.
        s.route("appUserApp_update", r -> result(exec(s, "UPDATE App_User SET name = coalesce(nullif(?, ''), name),"
                + " company = coalesce(nullif(?, ''), company), duty = ?, mobile = coalesce(nullif(?, ''), mobile)"
                + " WHERE userId = ? AND password = ?", r.get("name"), r.get("company"), r.get("duty"), r.get("mobile"),
                r.get("userId"), r.get("password")) == 1, "个人信息修改成功", "用户验证失败，请重新登录"));
        // Success only when exactly one row had this userId and the old password.
        s.route("appUser_ModifyPwd", r -> result(exec(s, "UPDATE App_User SET password = ? WHERE userId = ? AND password = ?",
                r.get("newPassword"), r.get("userId"), r.get("oldPassword")) == 1, "密码修改成功，请重新登录", "原密码错误"));
        s.route("android/farm/validateAuthority", r -> {
            // Success is sent as the string "true" or "false" here, not the boolean that result
            // gives; e.g. a user with bindAuthority 1 counts 1 and gets "true".
            long allowed = count(s, "SELECT count(*) FROM App_User WHERE userId = ? AND bindAuthority = 1", r.get("userId"));
            return Reply.json(new JSONObject().put("success", allowed == 1 ? "true" : "false")
                    .put("msg", allowed == 1 ? "" : "您没有绑定传感器的权限"));
        });
        s.route("appSuggestion_offer", r -> {
            // A userId missing from App_User is refused before the insert.
            if (count(s, "SELECT count(*) FROM App_User WHERE userId = ?", r.get("userId")) == 0) {
                return result(false, "请先登录");
            }
            // The date is stored as local time in ISO text with a T separator, so sorting it as
            // text sorts by time.
            exec(s, "INSERT INTO App_Suggestion (userId, suggestion, suggestionDate)"
                    + " VALUES (?, ?, strftime('%Y-%m-%dT%H:%M:%S', 'now', 'localtime'))", r.get("userId"), r.get("suggestion"));
            return result(true, "提交成功，感谢您的反馈！");
        });
        // Pages of 20, newest first, with id breaking ties within one second; posStart (0 when
        // absent) is the offset, so posStart 20 gives rows 21 to 40, while totalCount counts all
        // of the user's suggestions.
        s.route("appSuggestion_search", r -> Reply.json(list(s.rows("SELECT id, suggestion, suggestionDate FROM App_Suggestion"
                + " WHERE userId = ? ORDER BY suggestionDate DESC, id DESC LIMIT 20 OFFSET ?", r.get("userId"),
                String.valueOf(r.getInt("posStart", 0))), count(s, "SELECT count(*) FROM App_Suggestion WHERE userId = ?", r.get("userId")))));
        s.route("appSuggestion_find", r -> {
            JSONArray a = s.rows("SELECT suggestion, suggestionDate, reply, replyDate FROM App_Suggestion WHERE id = ?", r.get("id"));
            // An unknown id gives no rows and so the failure reply; otherwise only the first row
            // is sent.
            return a.length() == 0 ? result(false, "该意见不存在") : Reply.json(new JSONObject().put("success", true).put("obj", a.get(0)));
        });
        s.route("app_version_info", r -> versionInfo(s, r.get("kind")));
        s.route("app_new_verion_xml", r -> {
            JSONObject app = latestApp(s);
            // The XML names the newest release's version and its filePath, which app_new later
            // takes back as filePath.
            return versionXml(app.getString("version"), app.getString("filePath"));
        });
        // The version is read from the database file itself, so the XML matches the file that
        // app_new_offline_data serves.
        s.route("app_new_offline_data_verion_xml", r -> versionXml(dataVersion(s), DATA_FILE));
        s.route("app_new", r -> {
            byte[] apk = resource(r.get("filePath"));
            // A filePath with no resource under files/ gives 404.
            return apk == null ? Reply.notFound() : Reply.bytes(apk, "application/vnd.android.package-archive");
        });
        // Only the exact name DATA_FILE is served; any other filePath gives 404.
        s.route("app_new_offline_data", r -> DATA_FILE.equals(r.get("filePath"))
                ? Reply.bytes(Files.readAllBytes(CatalogueApi.dmecDb(s).toPath()), "application/octet-stream") : Reply.notFound());
    }

    /** The name under which the offline database is offered (the filePath of its version XML). */
    static final String DATA_FILE = "dmec.db";

    /** One login reply: name and password checked, a new session opened. */
    private static JSONObject login(StubServer s, Request r) throws Exception {
        // Name and password are both matched in SQL, so any mismatch finds no row and no session
        // is opened.
        JSONArray a = s.rows("SELECT userId, name, mobile FROM App_User WHERE userName = ? AND password = ?",
                r.get("loginName"), r.get("password"));
        if (a.length() == 0) {
            return new JSONObject().put("success", false).put("msg", "用户名或密码错误");
        }
        JSONObject u = a.getJSONObject(0);
        // A random UUID without dashes, in upper case: 32 hex characters.
        String session = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        exec(s, "INSERT INTO App_Session (sessionId, userId, loginTime) VALUES (?, ?, datetime('now', 'localtime'))",
                session, u.get("userId").toString());
        // The reply's userName carries the display name column, and mobileTel carries the mobile
        // column.
        return new JSONObject().put("success", true).put("msg", "登录成功").put("userId", u.getLong("userId"))
                .put("userName", u.getString("name")).put("mobileTel", u.getString("mobile")).put("JSESSIONID", session);
    }

    private static Reply registerUser(StubServer s, Request r) throws Exception {
        // A taken userName is refused before anything is inserted.
        if (count(s, "SELECT count(*) FROM App_User WHERE userName = ?", r.get("userName")) > 0) {
            return result(false, "用户名已存在");
        }
        exec(s, "INSERT INTO App_User (userName, password, name, company, duty, mobile) VALUES (?, ?, ?, ?, ?, ?)",
                r.get("userName"), r.get("password"), r.get("name"), r.get("company"), r.get("duty"), r.get("mobile"));
        return result(true, "注册成功");
    }

    /** kind 0: the newest app release; kind 1: the offline database; sizes from the files served. */
    private static Reply versionInfo(StubServer s, String kind) throws Exception {
        JSONObject obj;
        // kind is compared as text; null or anything but "0" and "1" gives the failure reply.
        if ("0".equals(kind)) {
            JSONObject app = latestApp(s);
            obj = new JSONObject().put("version", app.getString("version"))
                    .put("fileSize", size(resource(app.getString("filePath")).length)).put("url", app.getString("filePath"));
        } else if ("1".equals(kind)) {
            obj = new JSONObject().put("version", dataVersion(s))
                    .put("fileSize", size(CatalogueApi.dmecDb(s).length())).put("url", DATA_FILE);
        } else {
            return result(false, "未知的版本类型");
        }
        return Reply.json(new JSONObject().put("success", true).put("obj", obj).put("msg", ""));
    }

    private static JSONObject latestApp(StubServer s) throws Exception {
        // The highest id counts as newest, whatever its version text; an empty App_Release makes
        // getJSONObject(0) throw.
        return s.rows("SELECT version, filePath FROM App_Release ORDER BY id DESC LIMIT 1").getJSONObject(0);
    }

    /** The version stamped in the served offline database itself. */
    private static String dataVersion(StubServer s) throws Exception {
        File f = CatalogueApi.dmecDb(s);
        // Opened read-only and closed in finally, so the file offered for download is left
        // unchanged; only the first App_DataVersion row is read.
        SQLiteDatabase d = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = d.rawQuery("SELECT versionName FROM App_DataVersion", null)) {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            d.close();
        }
    }

    private static Reply versionXml(String version, String filePath) {
        // The label holds the version and the value holds the path the download route expects.
        return new Reply(200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<version><label>" + version + "</label><value>"
                + filePath + "</value></version>\n").getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
    }

    /** A file under stubserver/files/, or null. */
    static byte[] resource(String path) throws Exception {
        // The relative name resolves against StubServer's package on the classpath; a missing file
        // yields null, not an exception.
        InputStream in = StubServer.class.getResourceAsStream("files/" + path);
        if (in == null) {
            return null;
        }
        try {
            return StubServer.readAll(in);
        } finally {
            in.close();
        }
    }

    private static String size(long bytes) {
        // Example: 1,572,864 bytes is at least 1 MiB and gives "1.5M"; 1,536 bytes gives "1.5K".
        // Locale.ROOT keeps the decimal point a dot.
        return bytes >= 1024 * 1024 ? String.format(Locale.ROOT, "%.1fM", bytes / 1048576.0)
                : String.format(Locale.ROOT, "%.1fK", bytes / 1024.0);
    }

    static Reply result(boolean success, String msg) throws Exception {
        return Reply.json(new JSONObject().put("success", success).put("msg", msg));
    }

    static Reply result(boolean success, String okMsg, String failMsg) throws Exception {
        return result(success, success ? okMsg : failMsg);
    }

    /** {"success":true,"data":rows,"totalCount":n}: the paged-list form ResponseHandler.parseList reads. */
    static JSONObject list(JSONArray rows, long total) throws Exception {
        return new JSONObject().put("success", true).put("data", rows).put("totalCount", total);
    }

    /** Runs an INSERT/UPDATE/DELETE with string arguments; returns the rows changed. */
    static int exec(StubServer s, String sql, String... args) {
        // A statement is compiled per call and closed in finally, even when binding or execution
        // fails.
        SQLiteStatement st = s.db().compileStatement(sql);
        try {
            st.bindAllArgsAsStrings(args);
            // The count of changed rows is what the update routes compare with 1.
            return st.executeUpdateDelete();
        } finally {
            st.close();
        }
    }

    static long count(StubServer s, String sql, String... args) {
        try (Cursor c = s.db().rawQuery(sql, args)) {
            // Every caller passes a count(*) query, which yields exactly one row, so moveToFirst
            // needs no check.
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
