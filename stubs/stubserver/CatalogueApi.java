/*
 * Part of the stand-in server (see StubServer): the catalogue calls (product classes, product search, detail and
 * compare, collections, companies, technical documents, news, the code library), the file routes, and the offline
 * database dmec.db. Each reply is built the way the app's local DAOs build their offline twin, from the same seed
 * (data/catalogue.sql), so online and offline answers agree. Collections live in data/catalogue_server.sql.
 */
package stubserver;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

public final class CatalogueApi {
    private static final int PAGE = 15;
    private static final String PHOTO = "(select Photo from Shape_Size where Shape_Size.CompID=Main_Info.CompID and Shape_Size.Photo is not null limit 0,1)";
    private static final String COMPANY = "(select Item from Code_Company where Code_Company.code=Main_Info.CompanyID)";

    private CatalogueApi() {
    }

    public static void register(StubServer s) {
        s.route("codeClassApp_search", r -> Reply.json(base().put("data", classes(s,
                "SELECT A.code,A.item,A.PicName,(select COUNT(*) from Code_Class as B where B.code like A.code||'__') as num"
                        + " from Code_Class as A WHERE length(A.code)=4 order by A.sortCode", "code,item,picName,childNum"))));
        s.route("codeClassIndexApp_search", r -> Reply.json(base().put("data", classes(s,
                "SELECT A.code,A.item,A.PicName,A.Describe from Code_Class as A WHERE length(A.code)=4", "code,item,picName,discribe"))));
        s.route("productClassTreeApp_search", r -> Reply.json(classTree(s, r)));
        s.route("typeSelectApp_search", r -> Reply.json(searchProducts(s, r)));
        s.route("newProductApp_search", r -> Reply.json(newProducts(s, r)));
        s.route("mainInfoApp_find", r -> Reply.json(found(detail(s, String.valueOf(r.getInt("compId", -1))), "未找到该产品")));
        s.route("qrCodeApp_find", r -> {
            List<String[]> id = q(s, "select compId from Main_Info where ProuductDmecCode=?", r.get("qrCode"));
            return Reply.json(found(id.isEmpty() ? null : detail(s, id.get(0)[0]), "扫码失败，未找到该产品"));
        });
        s.route("mainInfoApp_compare", r -> Reply.json(compare(s, r.get("compIds"))));
        s.route("appUserCollect_add", r -> Reply.json(addCollection(s, r)));
        s.route("appUserCollect_search", r -> Reply.json(collections(s, r)));
        s.route("appUserCollect_delete", r -> Reply.json(s.db().delete("App_UserCollect", "collectId=?",
                new String[] {r.get("collectId")}) > 0 ? result(true, "删除成功") : result(false, "收藏记录不存在")));
        s.route("codeCompanyApp_search", r -> Reply.json(searchCompanies(s, r)));
        s.route("codeCompanyApp_find", r -> Reply.json(company(s, r.get("companyCode"))));
        s.route("articleInfoApp_search", r -> Reply.json(articles(s, r)));
        s.route("indexNewsApp_search", r -> Reply.json(new JSONObject().put("success", true).put("data", arr(q(s,
                "SELECT id, title,newsDate,clickNum,newsPic FROM App_News where 1=1 and isHomePage=1 limit 0,3"), "id,title,newsDate,clickNum,newsPic"))));
        s.route("appNewsApp_search", r -> Reply.json(new JSONObject().put("success", true)
                .put("data", arr(q(s, "select id,title,newsDate,clickNum,newsPic from App_News" + page(r)), "id,title,newsDate,clickNum,newsPic"))
                .put("totalCount", q(s, "select id from App_News").size())));
        s.route("appNewsApp_find", r -> Reply.json(news(s, r.getInt("id", -1))));
        s.route("library_search", r -> Reply.json(base().put("data", arr(r.get("typeId").isEmpty()
                ? q(s, "select code,item from Code_Library") : q(s, "select code,item from Code_Library where typeId=?", r.get("typeId")), "code,item"))));
        s.route("android/json/file_downLoad.shtml", r -> file(r.get("filePath")));
        s.route("files/", r -> file(URLDecoder.decode(r.path, "UTF-8")));
    }

    /** The offline database: built once in the server's folder from catalogue.sql alone, then served as a file. */
    public static synchronized File dmecDb(StubServer s) throws Exception {
        File f = new File(s.dir(), "dmec.db");
        if (!f.exists()) {
            File tmp = new File(s.dir(), "dmec.db.building");
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(tmp, null);
            try {
                Seeds.load(db, "catalogue.sql");
            } finally {
                db.close();
            }
            tmp.renameTo(f);
        }
        return f;
    }

    // ---- helpers: rows as strings (NULL as ""), as the app's DmecDbHelper reads them

    private static List<String[]> q(StubServer s, String sql, String... args) {
        List<String[]> out = new ArrayList<>();
        try (Cursor c = s.db().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                String[] row = new String[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = c.isNull(i) ? "" : c.getString(i);
                }
                out.add(row);
            }
        }
        return out;
    }

    private static List<String[]> q(StubServer s, String sql, List<String> args) {
        return q(s, sql, args.toArray(new String[0]));
    }

    private static JSONArray arr(List<String[]> rows, String columns) throws Exception {
        String[] keys = columns.split(",");
        JSONArray a = new JSONArray();
        for (String[] row : rows) {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keys.length; i++) {
                o.put(keys[i], row[i]);
            }
            a.put(o);
        }
        return a;
    }

    private static JSONObject base() throws Exception {
        return new JSONObject().put("obj", "").put("data", "").put("success", true).put("msg", "");
    }

    private static JSONObject result(boolean ok, String msg) throws Exception {
        return new JSONObject().put("success", ok).put("msg", msg);
    }

    private static JSONObject found(JSONObject obj, String msg) throws Exception {
        return obj == null ? result(false, msg) : result(true, "").put("obj", obj);
    }

    private static String page(Request r) {
        return " limit " + r.getInt("pageSize", PAGE) + " offset " + r.getInt("posStart", 0);
    }

    /** "(col=? or col=?)" for a comma list, its values added to args. */
    private static String ors(String col, String list, List<String> args) {
        StringBuilder b = new StringBuilder("(");
        for (String v : list.split(",")) {
            b.append(b.length() > 1 ? " or " : "").append(col).append("=?");
            args.add(v);
        }
        return b.append(")").toString();
    }

    private static String keywords(String key, String[] cols, List<String> args) {
        StringBuilder b = new StringBuilder();
        if (!key.isEmpty()) {
            for (String k : key.split("\\s+")) {
                StringBuilder or = new StringBuilder();
                for (String c : cols) {
                    or.append(or.length() > 0 ? " or " : "").append("UPPER(").append(c).append(") like ?");
                    args.add("%" + k.toUpperCase() + "%");
                }
                b.append(" and (").append(or).append(")");
            }
        }
        return b.toString();
    }

    private static String join(Iterable<String> values, String sep) {
        StringBuilder b = new StringBuilder();
        for (String v : values) {
            b.append(b.length() > 0 ? sep : "").append(v);
        }
        return b.toString();
    }

    // ---- classes

    private static JSONArray classes(StubServer s, String sql, String columns) throws Exception {
        JSONArray a = arr(q(s, sql), columns);
        for (int i = 0; i < a.length(); i++) {
            a.getJSONObject(i).put("picName", "class/" + a.getJSONObject(i).getString("picName"));
        }
        return a;
    }

    private static JSONObject classTree(StubServer s, Request r) throws Exception {
        List<String> w = new ArrayList<>();
        String where = " where Main_Info.ClassCode >= A.code and Main_Info.ClassCode < A.code + 1";
        if (!r.get("companyId").isEmpty()) {
            where += " and CompanyID = ?";
            w.add(r.get("companyId"));
        }
        where += keywords(r.get("searchKey"), new String[] {"SearchKey"}, w);
        List<String> args = new ArrayList<>(w);
        args.addAll(w);
        String sql = "select A.code, A.item, (select COUNT(*) from Main_Info" + where + ") as num from Code_Class A where EXISTS (SELECT 1 FROM Main_Info" + where + ")";
        if (!r.get("classCode").isEmpty()) {
            sql += " and A.code >= ? and A.code < ? + 1";
            args.add(r.get("classCode"));
            args.add(r.get("classCode"));
        }
        JSONArray data = arr(q(s, sql, args), "code,item,num");
        for (int i = 0; i < data.length(); i++) {
            String code = data.getJSONObject(i).getString("code");
            data.getJSONObject(i).put("parentCode", code.length() >= 6 ? code.substring(0, code.length() - 2) : "");
        }
        return base().put("msg", "得到产品树!").put("data", data);
    }

    // ---- products

    private static JSONObject searchProducts(StubServer s, Request r) throws Exception {
        List<String> a = new ArrayList<>();
        String classCode = r.get("classCode");
        StringBuilder w = new StringBuilder(" where 1=1 ").append(keywords(r.get("searchKey"), new String[] {"Main_Info.SearchKey"}, a));
        if (!classCode.isEmpty()) {
            w.append(" and (Main_Info.ClassCode >= ? and Main_Info.classCode < ? + 1) ");
            a.add(classCode);
            a.add(classCode);
        }
        if (!r.get("companyIds").isEmpty()) {
            w.append(" and ").append(ors("companyID", r.get("companyIds"), a));
        }
        String[][] ranges = {{"minParamValue", "ParameterValue1View", ">="}, {"maxParamValue", "ParameterValue2View", "<="}};
        for (String[] range : ranges) {
            if (!r.get(range[0]).isEmpty()) {
                for (String pair : r.get(range[0]).split(",")) {
                    String[] p = pair.split(":");
                    w.append(" and CompID in (select CompID from ").append(range[1]).append(" where ParaId = ? and paramvalueSearch ").append(range[2]).append(" ?)");
                    a.add(p[0]);
                    a.add(new BigDecimal(p[1]).toPlainString());
                }
            }
        }
        if (!r.get("paramValue").isEmpty()) {
            for (String pair : r.get("paramValue").split(",")) {
                String[] p = pair.split(":");
                a.add(p[0]);
                List<String> values = new ArrayList<>();
                for (String v : p[1].split("#")) {
                    values.add(new BigDecimal(v).toPlainString());
                }
                w.append(" and CompID in (select CompID from ParameterValueView where ParaId = ? and ").append(ors("paramvalueSearch", join(values, ","), a)).append(")");
            }
        }
        String[][] sets = {{"codeEnCap", "EncapView", "ParamValue"}, {"shapeSize", "ShapeSizeView", "ParamValue"}, {"qg", "ManufactureQGView", "QGID"}};
        for (String[] set : sets) {
            if (!r.get(set[0]).isEmpty()) {
                w.append(" and CompId in (select CompID from ").append(set[1]).append(" where ").append(ors(set[2], r.get(set[0]), a)).append(")");
            }
        }
        int total = q(s, "SELECT CompID FROM Main_Info" + w, a).size();
        String sort = " order by classcode, Type, Type_Description ";
        if (!r.get("sort").isEmpty()) {
            sort = "companyName".equals(r.get("sort")) ? " order by (select item from Code_Company where Main_Info.CompanyID=Code_Company.code) "
                    : "typeDescription".equals(r.get("sort")) ? ("desc".equals(r.get("order")) ? " order by classcode desc, Type desc, Type_Description " : sort) : "";
            sort += "desc".equals(r.get("order")) ? " desc" : "";
        }
        JSONObject res = new JSONObject().put("mainInfo", arr(q(s, "SELECT CompID, Name, Type, IFNULL(Type_Description, Type) AS Type_Description, "
                + COMPANY + " as CompanyName, " + PHOTO + " as productPhoto FROM Main_Info" + w + sort + page(r), a),
                "compId,name,type,typeDescription,companyName,productPhoto")).put("totalCount", total).put("msg", "得到产品列表").put("success", true);
        if (total > 0) {
            facets(s, " where 1=1  and compId in (SELECT CompID FROM Main_Info" + w + ")", a, classCode, res);
        }
        return res;
    }

    /** The filter options over every match, as ProductRepository.fillProductDetails gives them. */
    private static void facets(StubServer s, String where, List<String> a, String classCode, JSONObject res) throws Exception {
        res.put("encap", arr(q(s, "SELECT distinct paramvalue FROM EncapView" + where, a), "paramvalue"));
        res.put("shapeSize", new JSONArray());
        res.put("company", arr(q(s, "SELECT distinct paramvalue, CompanyID FROM CompanyView" + where, a), "paramvalue,companyId"));
        JSONArray qg = new JSONArray();
        for (String[] row : q(s, "SELECT distinct paramvalue, QGID,Memo FROM ManufactureQGView" + where, a)) {
            qg.put(new JSONObject().put("paramvalue", row[0].isEmpty() || row[2].isEmpty() ? row[0] : row[0] + "(" + row[2] + ")").put("qgid", row[1]));
        }
        res.put("manufactureQG", qg);
        List<String> ca = new ArrayList<>(a);
        String sql = "select A.code,A.item from Code_Class A  where exists (select 1 from codeClassView" + where + " and code >=A.code and code < A.code+1)";
        String pw = where;
        List<String> pa = new ArrayList<>(a);
        if (!classCode.isEmpty()) {
            sql += " and(A.code=? or (A.code >=? and A.code < ? + 1 and length(A.code)=" + (classCode.length() + 2) + "))";
            ca.addAll(Arrays.asList(classCode, classCode, classCode));
            pw += " and ( ClassCode = ?";
            pa.add(classCode);
            for (String c = classCode; c.length() >= 6; ) {
                c = c.substring(0, c.length() - 2);
                pw += " or ( ClassCode = ? and heredity=1)";
                pa.add(c);
            }
            pw += ") ";
        }
        String[] views = {"minParam", "ParameterValue1View", "param", "ParameterValueView", "maxParam", "ParameterValue2View"};
        for (int i = 0; i < views.length; i += 2) {
            res.put(views[i], groupParams(q(s, "SELECT distinct paramvalueSearch, querytype,ParaID,paramvalueDisplay FROM " + views[i + 1]
                    + pw + " order by ParaID,paramvalueSearch", pa)));
        }
        JSONArray classes = arr(q(s, sql, ca), "code,item");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < classes.length(); i++) {
            if (classes.length() == 1 || !classes.getJSONObject(i).getString("code").equals(classCode)) {
                kept.put(classes.getJSONObject(i));
            }
        }
        res.put("codeClass", kept);
    }

    /** One entry per paraId; values and display texts comma-joined, the later row first (as groupParams does). */
    private static JSONArray groupParams(List<String[]> rows) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject cur = null;
        for (String[] row : rows) {
            if (cur == null || !cur.getString("paraId").equals(row[2])) {
                cur = new JSONObject().put("paramvalue", row[0]).put("paraId", row[2]).put("querytype", row[1]).put("dispalyValue", row[3]);
                out.put(cur);
            } else {
                cur.put("paramvalue", row[0] + "," + cur.getString("paramvalue")).put("dispalyValue", row[3] + "," + cur.getString("dispalyValue"));
            }
        }
        return out;
    }

    private static JSONObject newProducts(StubServer s, Request r) throws Exception {
        List<String> a = new ArrayList<>();
        String where = " where 1=1 and ISNewProduct=1 " + keywords(r.get("searchKey"), new String[] {"SearchKey"}, a);
        return new JSONObject().put("totalCount", q(s, "SELECT CompID FROM Main_Info" + where, a).size())
                .put("data", arr(q(s, "SELECT CompID, Name, IFNULL(Type_Description, Type) AS Type_Description, " + COMPANY + " as CompanyName, "
                        + PHOTO + " as productPhoto, DataSheetPath FROM Main_Info" + where + page(r), a),
                        "compId,name,typeDescription,companyName,productPhoto,dataSheetPath")).put("success", true);
    }

    /** The product as ProductService.getProductDetail gives it, or null when there is no such product. */
    private static JSONObject detail(StubServer s, String compId) throws Exception {
        List<String[]> main = q(s, "SELECT compId,Name, Type, Type_Description, " + COMPANY + " as companyName,"
                + "(select item from Code_Class where Code_Class.code=Main_Info.ClassCode) as className, DataSheetPath,YearCapability,ProvideCycle,"
                + "PriceTxt,Weight,OrderPDF,CurvePDF,ClassCode,LineGBYN,EnviPara FROM Main_Info where compId=?", compId);
        if (main.isEmpty()) {
            return null;
        }
        JSONObject mainInfo = arr(main, "compId,name,type,typeDescription,companyName,className,dataSheetPath,yearCapability,"
                + "provideCycle,priceTxt,weight,orderPDF,curvePDF,classCode,lineGBYN,enviPara").getJSONObject(0);
        List<String[]> grades = q(s, "select Standard,StdDetail,AddAddProtocol,(select ManufactureQG from Code_ClassQG where Stand_Grade.QGID=Code_ClassQG.ID),"
                + "QG299C,(select Memo from Code_ClassQG where Stand_Grade.QGID=Code_ClassQG.ID) from Stand_Grade where compId=?", compId);
        for (String[] g : grades) {
            g[3] = g[3].isEmpty() || g[5].isEmpty() ? g[3] : g[3] + "(" + g[5] + ")";
        }
        JSONObject standGrade = merged(grades, "standard,stdDetial,addProtocol,qg,QG299C");
        List<String[]> shapes = q(s, "select Encap,ShapeSize,Photo,ShapeChart from Shape_Size where compId=?", compId);
        JSONObject shapeSize = merged(shapes, "encap,shapeSize,photo,shapeChart");
        String pairs = "";
        for (String[] sh : shapes) {
            pairs += sh[0].isEmpty() ? "" : sh[0] + ":";
            pairs = !sh[1].isEmpty() ? pairs + sh[1] + ";" : pairs.isEmpty() ? pairs : pairs.substring(0, pairs.length() - 1) + ";";
        }
        shapeSize.put("encap_shapeSize", pairs.isEmpty() ? "" : pairs.substring(0, pairs.length() - 1));
        return new JSONObject().put("mainInfo", mainInfo).put("standGrade", standGrade).put("shapeSize", shapeSize)
                .put("funPara", funParams(s, compId, mainInfo.getString("classCode")));
    }

    /** Each column's distinct non-empty values joined by ";" (no keys when there are no rows). */
    private static JSONObject merged(List<String[]> rows, String columns) throws Exception {
        JSONObject o = new JSONObject();
        String[] keys = columns.split(",");
        for (int i = 0; i < keys.length && !rows.isEmpty(); i++) {
            Set<String> values = new LinkedHashSet<>();
            for (String[] row : rows) {
                if (!row[i].isEmpty()) {
                    values.add(row[i]);
                }
            }
            o.put(keys[i], join(values, ";"));
        }
        return o;
    }

    /** The parameter list as ParamList.getParamList formats it: [{name: value}], then the class's other parameter names. */
    private static JSONArray funParams(StubServer s, String compId, String classCode) throws Exception {
        List<String[]> named = new ArrayList<>();
        for (String[] p : q(s, "SELECT (select ParaName from Code_Parameter where Code_Parameter.ID=Func_Para.ParaID), Prefix1, ParaValue1, Prefix2,"
                + " ParaValue2, Prefix, ParaValue, ParaValue3, Unit, (select item from Code_Unit where Code_Unit.code=Func_Para.UnitAdd) FROM Func_Para where compId=?", compId)) {
            String low = p[1] + trimZeros(p[2]);
            String high = p[3] + trimZeros(p[4]);
            String range = !low.isEmpty() && !high.isEmpty() ? low + "~" + high : !low.isEmpty() ? "≥" + low : !high.isEmpty() ? "≤" + high : "";
            String v = p[5] + trimZeros(p[6]);
            v = !range.isEmpty() && !v.isEmpty() ? range + ";" + v : v.isEmpty() ? range : v;
            v = v.isEmpty() ? p[9] : v;
            v = v.isEmpty() ? v : v + p[8];
            v = !p[7].isEmpty() ? v + p[7] : v;
            String[] entry = null;
            for (String[] earlier : named) {
                if (earlier[0].equals(p[0])) {
                    entry = earlier;
                    v = !earlier[1].isEmpty() && !v.isEmpty() ? earlier[1] + ";" + v : !earlier[1].isEmpty() ? earlier[1] : v;
                    break;
                }
            }
            if (entry != null) {
                entry[1] = v;
            } else {
                named.add(new String[] {p[0], v});
            }
        }
        List<String> a = new ArrayList<>();
        String where = " where 1=1 ";
        if (!classCode.isEmpty()) {
            where += " and ( model.classCode = ?";
            a.add(classCode);
            for (String c = classCode; c.length() >= 6; ) {
                c = c.substring(0, c.length() - 2);
                where += " or ( model.classCode = ? and model.heredity=1)";
                a.add(c);
            }
            where += ") ";
        }
        JSONArray out = new JSONArray();
        Set<String> names = new LinkedHashSet<>();
        for (String[] n : named) {
            out.put(new JSONObject().put(n[0], n[1]));
            names.add(n[0]);
        }
        for (String[] p : q(s, "SELECT ParaName FROM Code_Parameter model" + where, a)) {
            if (names.add(p[0])) {
                out.put(new JSONObject().put(p[0], ""));
            }
        }
        return out;
    }

    /** As StringUtils.trimTrailingZeros: "1.500" gives "1.5", "2.000" gives "2". */
    private static String trimZeros(String v) {
        return v.indexOf('.') > 0 ? v.replaceAll("0+?$", "").replaceAll("[.]$", "") : v;
    }

    private static JSONObject compare(StubServer s, String ids) throws Exception {
        JSONObject obj = new JSONObject();
        int k = 0;
        for (String id : ids.split(",")) {
            if (!id.isEmpty()) {
                JSONObject p = detail(s, String.valueOf(Integer.parseInt(id)));
                obj.put("product" + (++k), p == null ? new JSONObject() : p);
            }
        }
        return k == 0 ? base() : base().put("msg", "对比成功!").put("obj", obj);
    }

    // ---- collections (server table App_UserCollect)

    private static JSONObject addCollection(StubServer s, Request r) throws Exception {
        String compId = String.valueOf(r.getInt("compId", -1));
        String userId = r.get("userId");
        if (q(s, "select CompID from Main_Info where CompID=?", compId).isEmpty()) {
            return result(false, "未找到该产品");
        }
        if (!q(s, "select collectId from App_UserCollect where userId=? and compId=?", userId, compId).isEmpty()) {
            return result(false, "该产品已在收藏目录中");
        }
        s.db().execSQL("insert into App_UserCollect (userId, compId, collectDate) values (?, ?, datetime('now', 'localtime'))",
                new Object[] {userId, compId});
        return result(true, "收藏成功");
    }

    private static JSONObject collections(StubServer s, Request r) throws Exception {
        String from = " FROM App_UserCollect C join Main_Info on Main_Info.CompID=C.compId where C.userId=?";
        return result(true, "").put("totalCount", q(s, "select C.collectId" + from, r.get("userId")).size())
                .put("data", arr(q(s, "select C.collectId, Main_Info.CompID, Main_Info.Name, IFNULL(Main_Info.Type_Description, Main_Info.Type), "
                        + COMPANY + ", " + PHOTO + from + " order by C.collectId desc" + page(r), r.get("userId")),
                        "collectId,compId,name,typeDescription,companyName,productPhoto"));
    }

    // ---- companies

    private static JSONObject searchCompanies(StubServer s, Request r) throws Exception {
        List<String> a = new ArrayList<>();
        String where = " where 1 = 1 " + keywords(r.get("searchKey"), new String[] {"Item", "ItemEasy", "Item2", "Province"}, a);
        if (!r.get("classCode").isEmpty()) {
            where += " and code in (select code from CompanyClassView where " + ors("classCode", r.get("classCode"), a) + ")";
        }
        if (!r.get("province").isEmpty()) {
            where += " and " + ors("Province", r.get("province"), a);
        }
        List<String[]> codes = q(s, "select code from Code_Company" + where, a);
        String order = " order by item ";
        if (!r.get("sort").isEmpty()) {
            order = "item".equals(r.get("sort")) ? order : "province".equals(r.get("sort")) ? " order by Province " : "";
            order += "desc".equals(r.get("order")) ? " desc" : "";
        }
        JSONObject res = base().put("codeCompany", arr(q(s, "SELECT Code, Item, Location, BrandPath,MainProducts FROM Code_Company" + where + order + page(r), a),
                "code,item,location,brandPath,mainProducts")).put("totalCount", codes.size());
        if (!codes.isEmpty()) {
            List<String> in = new ArrayList<>();
            String marks = "";
            for (String[] c : codes) {
                in.add(c[0]);
                marks += marks.isEmpty() ? "?" : ",?";
            }
            String matched = " where 1=1 and code in (" + marks + ")";
            List<String> provinces = new ArrayList<>();
            for (String[] p : q(s, "select distinct Province from Code_Company" + matched, in)) {
                provinces.add(p[0]);
            }
            res.put("classCode", arr(q(s, "select distinct classCode,item from CompanyClassView" + matched, in), "classCode,item"))
                    .put("province", join(provinces, ","));
        }
        return res;
    }

    private static JSONObject company(StubServer s, String code) throws Exception {
        List<String[]> rows = q(s, "SELECT code, item, ItemEasy, item2, (select item from Code_Library where code=codeCompanyNature and TypeId=8),"
                + " OrgCode, TaxCode, LicenceCode, Province, City, Location, ZipCode, NetAddress, BrandPath, QualityCertificate, PathCompanyphotos,"
                + " OperationDesc, MainProducts, Fax, SecQuality FROM Code_Company where code=?", code);
        if (rows.isEmpty()) {
            return result(false, "未找到该厂家");
        }
        JSONObject company = arr(rows, "code,item,itemEasy,item2,codeCompanyNatureName,OrgCode,TaxCode,LicenceCode,province,city,location,"
                + "zipCode,netAddress,brandPath,qualityCertificate,pathCompanyphotos,operationDesc,mainProducts,fax,secQuality").getJSONObject(0);
        company.put("qualityPicPath", company.getString("qualityCertificate")).put("secQualityPicPath", company.getString("secQuality"));
        List<String> lines = new ArrayList<>();
        for (String[] l : q(s, "select LineName from Code_CompanyPrdLine where CompanyCode=?", code)) {
            lines.add(l[0]);
        }
        JSONObject mans = new JSONObject();
        for (String[] m : q(s, "select Name,Phone,Mobile,Email,(select Item from Code_Library where TypeId=10 and Code_Library.code=Code_CompanyMans.duty)"
                + " from Code_CompanyMans where CompanyCode=?", code)) {
            if (!mans.has(m[4])) {
                mans.put(m[4], new JSONArray());
            }
            mans.getJSONArray(m[4]).put(new JSONObject().put("name", m[0]).put("phone", m[1]).put("mobile", m[2]).put("email", m[3]));
        }
        return base().put("obj", new JSONObject().put("company", company).put("lineName", join(lines, ",")).put("codeCompanyMans", mans));
    }

    // ---- technical documents and news

    private static JSONObject articles(StubServer s, Request r) throws Exception {
        List<String> a = new ArrayList<>();
        String where = " where 1=1 ";
        if (!r.get("searchKey").isEmpty()) {
            where += " and ArticleTitle like ?";
            a.add("%" + r.get("searchKey") + "%");
        }
        if (!r.get("typeIds").isEmpty()) {
            where += " and " + ors("ArticleCode", r.get("typeIds"), a);
        }
        return base().put("data", arr(q(s, "select ID,ArticleTitle,(select item from Code_Library where Article_Info.ArticleCode=Code_Library.Code"
                        + " and Code_Library.TypeId=14) as articleType,ArticlePath,CreateDate from Article_Info" + where + " order by CreateDate desc" + page(r), a),
                "id,articleTitle,articleType,articlePath,createDate"))
                .put("totalCount", q(s, "select ID from Article_Info" + where, a).size())
                .put("library", arr(q(s, "select code,item from Code_Library where typeId=?", "14"), "code,item"));
    }

    private static JSONObject news(StubServer s, int id) throws Exception {
        List<String[]> rows = q(s, "select id,title,author,date(newsDate),clickNum,newsPic,(select item from Code_Library where typeid=17 and code=?),"
                + "newsContent from App_News where id=?", String.valueOf(id), String.valueOf(id));
        return rows.isEmpty() ? result(false, "资讯已被删除") : result(true, "找到对应资讯")
                .put("obj", arr(rows, "id,title,author,newsDate,clickNum,newsPic,newsSourceName,newsContent").getJSONObject(0));
    }

    // ---- files under stubserver/files/

    private static Reply file(String path) throws Exception {
        InputStream in = path.isEmpty() ? null : CatalogueApi.class.getResourceAsStream("files/" + path);
        if (in == null) {
            return Reply.notFound();
        }
        try {
            String type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg"
                    : path.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
            return Reply.bytes(StubServer.readAll(in), type);
        } finally {
            in.close();
        }
    }
}
