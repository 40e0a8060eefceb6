/*
 * Part of the stand-in server (see StubServer), not the real back end: the farm side under url_app_server
 * (farm by id, farm search, my farms, alarms and their handling, video devices, houses) and its WebView
 * pages as plain HTML made from data/farm.sql. A page names the user of its JSESSIONID cookie.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

import static stubserver.AccountApi.count;
import static stubserver.AccountApi.exec;
import static stubserver.AccountApi.list;
import static stubserver.AccountApi.result;

final class FarmApi {
    private FarmApi() {
    }

    /** An alarm still to be dealt with: anything but closed and handled. */
    private static final String OPEN = "NOT (a.stateId = 1 AND a.handleState = 2)";
    private static final String STATE = "CASE WHEN EXISTS (SELECT 1 FROM Alarm a JOIN House h ON h.houseId = a.houseId"
            + " WHERE h.farmId = f.farmId AND " + OPEN + ") THEN '异常' ELSE '正常' END";
    private static final String FARM = "SELECT f.farmId, f.farmName, CASE WHEN EXISTS (SELECT 1 FROM Farm_Video v"
            + " WHERE v.farmId = f.farmId) THEN 'true' ELSE 'false' END AS monitor, f.farmerMobileTel, f.address,"
            + " t.typeName AS farmTypeName, d.departmentName, f.isOnLine, " + STATE + " AS farmState,"
            + " CASE WHEN f.longitude IS NULL THEN 0 ELSE 1 END AS isLongitudelatitude"
            + " FROM Farm f JOIN Farm_Type t ON t.typeId = f.typeId JOIN Farm_Department d ON d.departmentId = f.departmentId ";
    private static final String ALARM = "SELECT a.alarmId, f.farmName, a.houseId, h.houseCode, t.meterName, a.meterValue,"
            + " a.result, a.alarmGrade FROM Alarm a JOIN House h ON h.houseId = a.houseId JOIN Farm f ON f.farmId = h.farmId"
            + " JOIN Alarm_Type t ON t.alarmTypeId = a.alarmTypeId WHERE " + OPEN + " ";
    private static final String BY_USER = "AND h.farmId IN (SELECT farmId FROM Farm_User WHERE userId = ?)"
            + " AND (? = '' OR a.alarmGrade = ?) ";
    private static final String MY_FARMS = "FROM Farm f JOIN Farm_User u ON u.farmId = f.farmId WHERE u.userId = ? ";
    private static final String LAST_DAY = "readTime >= (strftime('%s', 'now') - 86400) * 1000";
    private static final String READINGS = "SELECT h.houseCode, m.meterName, r.value, m.unit, r.readTime FROM House h"
            + " JOIN House_Reading r ON r.houseId = h.houseId JOIN (SELECT DISTINCT meter, meterName, unit FROM Alarm_Type"
            + " WHERE meter IS NOT NULL) m ON m.meter = r.meter WHERE r.readTime = (SELECT max(readTime) FROM House_Reading x"
            + " WHERE x.houseId = r.houseId AND x.meter = r.meter) AND ";

    interface Body {
        String make(String farmId) throws Exception;
    }

    static void register(StubServer s) {
        s.route("url_app_farm_farmId", r -> {
            JSONArray a = s.rows(FARM + "WHERE f.farmId = ?", r.get("farmId"));
            return a.length() == 0 ? result(false, "养殖场不存在") : Reply.json(new JSONObject().put("success", true).put("data", a));
        });
        s.route("url_app_farm_search", r -> {
            String type = r.get("searchType"), like = "%" + r.get("farmInfo") + "%";
            String where = "WHERE (? IN ('', 'btn_searchAll') OR t.searchType = ?) AND (f.farmName LIKE ? OR f.address LIKE ?"
                    + " OR f.farmerName LIKE ? OR d.departmentName LIKE ?) ";
            return Reply.json(list(s.rows(FARM + where + "ORDER BY f.farmId LIMIT ? OFFSET ?", type, type, like, like, like, like,
                    cnt(r), pos(r)), count(s, "SELECT count(*) FROM (" + FARM + where + ")", type, type, like, like, like, like)));
        });
        s.route("url_app_json_findMyFarmByUser", r -> Reply.json(myFarms(s, r.get("userId"), pos(r), cnt(r))));
        s.route("url_app_json_findAlarmListByUser", r ->
                Reply.json(userAlarms(s, r.get("userId"), grade(r.get("searchType")), pos(r), cnt(r))));
        s.route("url_app_json_findAlarmListByFarmId", r -> Reply.json(list(s.rows(ALARM
                + "AND h.farmId = ? ORDER BY a.happenTime DESC LIMIT ? OFFSET ?", r.get("farmId"), cnt(r), pos(r)),
                count(s, "SELECT count(*) FROM (" + ALARM + "AND h.farmId = ?)", r.get("farmId")))));
        s.route("url_app_json_findStatusInfoFragmentData", r -> statusBundle(s, r.get("userId")));
        s.route("url_app_json_findAlarmInfoById", r -> {
            JSONArray a = s.rows("SELECT happenTime AS happentime, result, alarmTypeId AS alarmtypeid, stateId AS stateid,"
                    + " happenReason AS happenreason, handleState AS handlestate, failureCause AS failurecause,"
                    + " handleDescription AS handledescription, meterValue AS metervalue, alarmGrade AS alarmgrade"
                    + " FROM Alarm WHERE alarmId = ?", r.get("alarmId"));
            if (a.length() == 0) {
                return result(false, "预警不存在");
            }
            JSONObject d = a.getJSONObject(0);
            if (d.getString("happenreason").isEmpty()) {
                d.put("happenreason", JSONObject.NULL);
            }
            return Reply.json(new JSONObject().put("success", true).put("data", d));
        });
        s.route("url_app_json_updateAlarmState", r -> updateAlarm(s, r));
        s.route("url_app_json_loadFarmVideo", r -> Reply.json(list(s.rows("SELECT farmIp, coalesce(devicePort, 'null') AS devicePort,"
                + " userName, passWord FROM Farm_Video WHERE farmId = ? ORDER BY deviceId", r.get("farmId")),
                count(s, "SELECT count(*) FROM Farm_Video WHERE farmId = ?", r.get("farmId")))));
        s.route("url_app_json_findHouseByFarm", r -> houses(s, r.get("farmId")));
        s.route("url_app_json_findCurrentHouseTemperature", r -> {
            JSONObject t = s.rows("SELECT max(value) AS temperatureMax, min(value) AS temperatureMin, round(max(value) - min(value), 1)"
                    + " AS temperatureDif, count(*) AS n FROM House_Reading WHERE houseId = ? AND meter = 'temperature' AND "
                    + LAST_DAY, r.get("houseId")).getJSONObject(0);
            if (t.getLong("n") == 0) {
                return result(false, "该栏舍暂无温度数据");
            }
            t.remove("n");
            return Reply.json(t.put("success", true));
        });

        s.route("url_app_farm_farmFile", r -> {
            JSONObject u = sessionUser(s, r);
            return page(s, r, "养殖场档案", u == null ? "<p>请先登录</p>" : table(s.rows(FARM + "JOIN Farm_User u ON u.farmId = f.farmId"
                    + " WHERE u.userId = ? ORDER BY f.farmId", u.get("userId").toString()),
                    "farmName,farmTypeName,departmentName,farmState", "养殖场,类型,管理部门,状态"));
        });
        s.route("android/report/farmFileUser", r -> farmPage(s, r, "详细信息", id -> table(s.rows("SELECT t.typeName, d.departmentName,"
                + " d.companyName, f.farmerName, f.farmerMobileTel, f.address, CASE f.isOnLine WHEN 1 THEN '在线' ELSE '离线' END AS online,"
                + " coalesce(f.longitude || ', ' || f.latitude, '无') AS coords FROM Farm f JOIN Farm_Type t ON t.typeId = f.typeId"
                + " JOIN Farm_Department d ON d.departmentId = f.departmentId WHERE f.farmId = ?", id),
                "typeName,departmentName,companyName,farmerName,farmerMobileTel,address,online,coords",
                "类型,管理部门,所属企业,场长,电话,地址,在线,经纬度")
                + "<h4>栏舍</h4>" + table(s.rows("SELECT h.houseCode, (SELECT count(*) FROM Sensor x WHERE x.houseId = h.houseId) AS sensors,"
                + " (SELECT count(*) FROM Alarm a WHERE a.houseId = h.houseId AND " + OPEN + ") AS alarms FROM House h"
                + " WHERE h.farmId = ? ORDER BY h.houseCode", id), "houseCode,sensors,alarms", "栏舍,传感器,未完成预警")
                + "<h4>监控设备</h4>" + table(s.rows("SELECT deviceName, farmIp, coalesce(devicePort, 8000) AS devicePort FROM Farm_Video"
                + " WHERE farmId = ? ORDER BY deviceId", id), "deviceName,farmIp,devicePort", "名称,地址,端口")));
        s.route("android/report/farmFileWater", r -> farmPage(s, r, "水电料信息", id -> table(s.rows("SELECT day, water, electricity, feed"
                + " FROM Farm_Daily WHERE farmId = ? ORDER BY day DESC", id), "day,water,electricity,feed", "日期,用水(吨),用电(度),耗料(吨)")));
        s.route("android/report/farmFileWeight", r -> farmPage(s, r, "个体称重", id -> table(s.rows("SELECT day, avgWeight, weighCount"
                + " FROM Farm_Daily WHERE farmId = ? ORDER BY day DESC", id), "day,avgWeight,weighCount", "日期,平均体重(kg),称重数量")));
        s.route("android/report/farmFileEnvirent", r -> farmPage(s, r, "环境信息", id -> table(s.rows(READINGS
                + "h.farmId = ? ORDER BY h.houseCode, m.meterName", id), "houseCode,meterName,value,unit,readTime", "栏舍,指标,数值,单位,时间")));
        for (String p : new String[] {"url_app_report_mapBoard", "url_app_report_mapBoard2", "url_app_report_mapBoardForFarm",
                "url_app_report_mapBoard2ForFarm"}) {
            s.route(p, r -> mapBoard(s, r));
        }
        s.route("url_app_report_alarmHouse", r -> {
            JSONArray a = s.rows("SELECT f.farmName, h.houseCode, t.typeName, a.alarmGrade, a.meterValue, a.result, a.happenTime,"
                    + " CASE a.stateId WHEN 0 THEN '发生中' WHEN 1 THEN '已关闭' ELSE '处理中' END AS state, CASE a.handleState"
                    + " WHEN 0 THEN '未处理' WHEN 1 THEN '处理中' WHEN 2 THEN '已处理' ELSE '超时未处理' END AS handle FROM Alarm a"
                    + " JOIN House h ON h.houseId = a.houseId JOIN Farm f ON f.farmId = h.farmId JOIN Alarm_Type t"
                    + " ON t.alarmTypeId = a.alarmTypeId WHERE a.alarmId = ?", r.get("alarmId"));
            return page(s, r, "栏舍预警", a.length() == 0 ? "<p>预警不存在</p>" : table(a,
                    "farmName,houseCode,typeName,alarmGrade,meterValue,result,happenTime,state,handle",
                    "养殖场,栏舍,类型,等级,数值,内容,发生时间,状态,处理") + "<h4>栏舍当前环境</h4>" + table(s.rows(READINGS
                    + "h.houseId = ? ORDER BY m.meterName", r.get("houseId")), "meterName,value,unit,readTime", "指标,数值,单位,时间"));
        });
        s.route("url_app_json_findAlarmInfoCurve", r -> {
            JSONArray m = s.rows("SELECT meter, meterName, unit FROM Alarm_Type WHERE alarmTypeId = ? AND meter IS NOT NULL", r.get("alarmType"));
            return page(s, r, "预警曲线", m.length() == 0 ? "<p>该预警类型没有曲线数据</p>" : curve(s, r.get("houseId"),
                    m.getJSONObject(0), time(r.get("startTimeStr"), "yyyy-MM-dd HH:mm:ss", 0), time(r.get("endTimeStr"), "yyyy-MM-dd HH:mm:ss", 0)));
        });
        s.route("url_app_page_temperatureCurve", r -> page(s, r, "温度曲线", curve(s, r.get("houseId"),
                s.rows("SELECT DISTINCT meter, meterName, unit FROM Alarm_Type WHERE meter = 'temperature'").getJSONObject(0),
                time(r.get("startTime"), "yyyy-MM-dd", 0), time(r.get("endTime"), "yyyy-MM-dd", 86400000L))));
        s.route("android/report/bindingSensor", r -> page(s, r, "绑定传感器", count(s, "SELECT count(*) FROM App_User WHERE userId = ?"
                + " AND bindAuthority = 1", r.get("userId")) == 0 ? "<p>您没有绑定传感器的权限</p>" : table(s.rows("SELECT f.farmName,"
                + " h.houseCode, x.sensorCode, (SELECT meterName FROM Alarm_Type t WHERE t.meter = x.meter LIMIT 1) AS meterName, x.bindTime"
                + " FROM Sensor x JOIN House h ON h.houseId = x.houseId JOIN Farm f ON f.farmId = h.farmId WHERE h.farmId IN"
                + " (SELECT farmId FROM Farm_User WHERE userId = ?) ORDER BY f.farmId, h.houseCode, x.sensorCode", r.get("userId")),
                "farmName,houseCode,sensorCode,meterName,bindTime", "养殖场,栏舍,传感器编号,指标,绑定日期")));
    }

    private static String pos(Request r) {
        return String.valueOf(r.getInt("posStart", 0));
    }

    private static String cnt(Request r) {
        return String.valueOf(r.getInt("count", 30));
    }

    private static String grade(String searchType) {
        switch (searchType) {
            case "btn_searchFirstLevel":
                return "1";
            case "btn_searchSecondLevel":
                return "2";
            case "btn_searchThirdlyLevel":
                return "3";
            default:
                return "";
        }
    }

    private static JSONObject myFarms(StubServer s, String userId, String pos, String cnt) throws Exception {
        return list(s.rows("SELECT f.farmId, f.farmName, f.isOnLine, CASE WHEN f.longitude IS NULL THEN 'false' ELSE 'true' END AS map "
                + MY_FARMS + "ORDER BY f.farmId LIMIT ? OFFSET ?", userId, cnt, pos), count(s, "SELECT count(*) " + MY_FARMS, userId));
    }

    private static JSONObject userAlarms(StubServer s, String userId, String grade, String pos, String cnt) throws Exception {
        return list(s.rows(ALARM + BY_USER + "ORDER BY a.happenTime DESC LIMIT ? OFFSET ?", userId, grade, grade, cnt, pos),
                count(s, "SELECT count(*) FROM (" + ALARM + BY_USER + ")", userId, grade, grade));
    }

    /** The home dashboard: welcome name, farm status line, alarm counts, first pages of alarms and my farms. */
    private static Reply statusBundle(StubServer s, String userId) throws Exception {
        JSONArray u = s.rows("SELECT name FROM App_User WHERE userId = ?", userId);
        if (u.length() == 0) {
            return result(false, "请先登录");
        }
        long farms = count(s, "SELECT count(*) FROM Farm_User WHERE userId = ?", userId);
        long bad = count(s, "SELECT count(DISTINCT h.farmId) FROM Alarm a JOIN House h ON h.houseId = a.houseId WHERE " + OPEN
                + " AND h.farmId IN (SELECT farmId FROM Farm_User WHERE userId = ?)", userId);
        String status = farms == 0 ? "您还没有关注的养殖场" : bad == 0 ? "您关注的" + farms + "个养殖场运行正常"
                : "您关注的" + farms + "个养殖场中有" + bad + "个存在异常";
        JSONObject info = s.rows("SELECT count(*) AS totalCount, coalesce(sum(alarmGrade = 1), 0) AS firstLevel,"
                + " coalesce(sum(alarmGrade = 2), 0) AS secondLevel, coalesce(sum(alarmGrade = 3), 0) AS thirdlyLevel FROM ("
                + ALARM + BY_USER + ")", userId, "", "").getJSONObject(0);
        return Reply.json(new JSONObject().put("success", true)
                .put("userInfo", new JSONObject().put("userName", u.getJSONObject(0).getString("name")))
                .put("farmStatus", new JSONObject().put("farmStatus", status)).put("alarmInfo", info)
                .put("alarmList", userAlarms(s, userId, "", "0", "30")).put("myFarmList", myFarms(s, userId, "0", "30")));
    }

    /** processing: a happening alarm goes to processing; beingProcessing: a closed alarm is marked handled. */
    private static Reply updateAlarm(StubServer s, Request r) throws Exception {
        String cause = r.get("failureCause"), way = r.get("handleDescription");
        String now = String.valueOf(System.currentTimeMillis());
        if ("processing".equals(r.get("btnType"))) {
            return result(exec(s, "UPDATE Alarm SET stateId = 2, handleState = 1, failureCause = coalesce(nullif(?, ''), failureCause),"
                    + " handleDescription = coalesce(nullif(?, ''), handleDescription), handleUserId = ?, handleTime = ?"
                    + " WHERE alarmId = ? AND stateId = 0", cause, way, r.get("userId"), now, r.get("alarmId")) == 1,
                    "预警已转为处理中", "该预警当前不能开始处理");
        }
        if ("beingProcessing".equals(r.get("btnType"))) {
            if (cause.isEmpty() || way.isEmpty()) {
                return result(false, "请填写故障原因和处理方式");
            }
            return result(exec(s, "UPDATE Alarm SET handleState = 2, failureCause = ?, handleDescription = ?, handleUserId = ?,"
                    + " handleTime = ? WHERE alarmId = ? AND stateId = 1 AND handleState <> 2", cause, way, r.get("userId"), now,
                    r.get("alarmId")) == 1, "预警已处理完成", "该预警当前不能标记为已处理");
        }
        return result(false, "未知的操作");
    }

    /** Houses of a farm with the last day's temperatures, latest readings and the grades of their open alarms. */
    private static Reply houses(StubServer s, String farmId) throws Exception {
        JSONArray f = s.rows("SELECT f.farmName, d.companyName FROM Farm f JOIN Farm_Department d ON d.departmentId = f.departmentId"
                + " WHERE f.farmId = ?", farmId);
        if (f.length() == 0) {
            return result(false, "养殖场不存在");
        }
        String t = "FROM House_Reading r WHERE r.houseId = h.houseId AND r.meter = 'temperature' AND r." + LAST_DAY + ")";
        StringBuilder sql = new StringBuilder("SELECT h.houseId, h.houseCode, (SELECT max(value) " + t + " AS temperatureMax, "
                + gradeOf("a.alarmTypeId = 1") + " AS temperatureMaxAlarmGrade, (SELECT min(value) " + t + " AS temperatureMin, "
                + gradeOf("a.alarmTypeId = 2") + " AS temperatureMinAlarmGrade, round((SELECT max(value) " + t
                + " - (SELECT min(value) " + t + ", 1) AS temperatureDif");
        for (String m : new String[] {"ammonia", "illumination", "co2", "humidity"}) {
            sql.append(", (SELECT value FROM House_Reading r WHERE r.houseId = h.houseId AND r.meter = '").append(m)
                    .append("' ORDER BY r.readTime DESC LIMIT 1) AS ").append(m).append(", ")
                    .append(gradeOf("t.meter = '" + m + "'")).append(" AS ").append(m).append("AlarmGrade");
        }
        JSONArray rows = s.rows(sql.append(" FROM House h WHERE h.farmId = ? ORDER BY h.houseCode").toString(), farmId);
        return Reply.json(list(rows, rows.length()).put("farmName", f.getJSONObject(0).getString("farmName"))
                .put("companyName", f.getJSONObject(0).getString("companyName")));
    }

    private static String gradeOf(String cond) {
        return "(SELECT max(a.alarmGrade) FROM Alarm a JOIN Alarm_Type t ON t.alarmTypeId = a.alarmTypeId"
                + " WHERE a.houseId = h.houseId AND " + cond + " AND " + OPEN + ")";
    }

    /** The farms of one farmId, or else of the user; isOnLine=1 keeps the online ones. */
    private static Reply mapBoard(StubServer s, Request r) throws Exception {
        boolean one = r.getInt("farmId", 0) > 0;
        JSONArray rows = s.rows("SELECT f.farmName, " + STATE + " AS farmState, CASE f.isOnLine WHEN 1 THEN '在线' ELSE '离线' END"
                + " AS online, coalesce(f.longitude, '无') AS longitude, coalesce(f.latitude, '无') AS latitude FROM Farm f WHERE "
                + (one ? "f.farmId = ?" : "f.farmId IN (SELECT farmId FROM Farm_User WHERE userId = ?)")
                + " AND (? = '' OR f.isOnLine = ?) ORDER BY f.farmId", one ? r.get("farmId") : r.get("userId"),
                r.get("isOnLine"), r.get("isOnLine"));
        return page(s, r, "养殖场地图", table(rows, "farmName,farmState,online,longitude,latitude", "养殖场,状态,在线,经度,纬度"));
    }

    /** Readings of one meter of a house in [start, end]: a polyline and a table. */
    private static String curve(StubServer s, String houseId, JSONObject meter, long start, long end) throws Exception {
        JSONArray rows = s.rows("SELECT readTime, value FROM House_Reading WHERE houseId = ? AND meter = ? AND readTime BETWEEN ? AND ?"
                + " ORDER BY readTime", houseId, meter.getString("meter"), String.valueOf(start), String.valueOf(end));
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0; i < rows.length(); i++) {
            min = Math.min(min, rows.getJSONObject(i).getDouble("value"));
            max = Math.max(max, rows.getJSONObject(i).getDouble("value"));
        }
        StringBuilder pts = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            pts.append(rows.length() == 1 ? 0 : i * 600 / (rows.length() - 1)).append(',')
                    .append(Math.round(190 - (rows.getJSONObject(i).getDouble("value") - min) / Math.max(max - min, 1) * 180)).append(' ');
        }
        return "<p>" + esc(meter.getString("meterName")) + "（" + esc(meter.getString("unit")) + "）</p>"
                + "<svg width=\"600\" height=\"200\"><polyline fill=\"none\" stroke=\"green\" points=\"" + pts + "\"/></svg>"
                + table(rows, "readTime,value", "时间,数值");
    }

    private static long time(String text, String pattern, long add) throws Exception {
        return new SimpleDateFormat(pattern, Locale.ROOT).parse(text).getTime() + add;
    }

    private static Reply farmPage(StubServer s, Request r, String title, Body body) throws Exception {
        JSONArray f = s.rows("SELECT farmName FROM Farm WHERE farmId = ?", r.get("farmId"));
        return f.length() == 0 ? page(s, r, title, "<p>养殖场不存在</p>")
                : page(s, r, f.getJSONObject(0).getString("farmName") + " " + title, body.make(r.get("farmId")));
    }

    private static JSONObject sessionUser(StubServer s, Request r) throws Exception {
        String c = r.exchange.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("JSESSIONID=([^;\\s]*)").matcher(c == null ? "" : c);
        JSONArray u = s.rows("SELECT u.userId, u.name FROM App_Session x JOIN App_User u ON u.userId = x.userId"
                + " WHERE x.sessionId = ?", m.find() ? m.group(1) : "");
        return u.length() == 0 ? null : u.getJSONObject(0);
    }

    private static Reply page(StubServer s, Request r, String title, String body) throws Exception {
        JSONObject u = sessionUser(s, r);
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3><p>当前用户："
                + esc(u == null ? "未登录" : u.getString("name")) + "</p>" + body + "</body></html>");
    }

    /** An HTML table of the given keys; a Long under a key ending in "Time" is shown as a local time. */
    private static String table(JSONArray rows, String keys, String heads) throws Exception {
        String[] k = keys.split(","), h = heads.split(",");
        StringBuilder b = new StringBuilder("<table border=\"1\"><tr>");
        for (String x : h) {
            b.append("<th>").append(esc(x)).append("</th>");
        }
        b.append("</tr>");
        for (int i = 0; i < rows.length(); i++) {
            b.append("<tr>");
            for (String x : k) {
                Object v = rows.getJSONObject(i).get(x);
                b.append("<td>").append(esc(x.endsWith("Time") && v instanceof Long
                        ? new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date((Long) v)) : v)).append("</td>");
            }
            b.append("</tr>");
        }
        if (rows.length() == 0) {
            b.append("<tr><td colspan=\"").append(h.length).append("\">暂无数据</td></tr>");
        }
        return b.append("</table>").toString();
    }

    private static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
