/*
 * Keeps up to four companies in a SharedPreferences file as fixed slots whose keys end in 1 to 4
 * (compId1, name1 and so on), plus the stored login user under unsuffixed keys. A slot counts as
 * empty when its compId is the empty string or "-123", the default returned for a missing key.
 * getCompanyList, countCompanies and removeCompany walk the slots in order 1 to 4, so a company's
 * position is its index among occupied slots. addCompany fills the first empty slot, and the
 * writing methods all finish with a commit on their editor.
 */
package unnamed;

import android.content.SharedPreferences;

import com.zenritor.bigdata.android.model.entity.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多公司的SharedPrefs保存类
 */
public class CompanyPrefsStore {

    /**
     * 返回SharedPrefs数据源中已保存公司的JSONObject列表
     */
    public static List<JSONObject> getCompanyList(SharedPreferences sharedPrefs) throws JSONException {
        // JSON objects are built for all four slots, then only those whose compId passes the
        // occupied test are returned, in slot order; e.g. slots 1 and 3 filled give a two-element
        // list.
        List<JSONObject> companyList = new ArrayList<>();
        JSONObject companyJo1 = new JSONObject();
        JSONObject companyJo2 = new JSONObject();
        JSONObject companyJo3 = new JSONObject();
        JSONObject companyJo4 = new JSONObject();

        // A missing key yields "-123" for compId and empty strings for the other fields, so
        // unfilled slots still produce complete objects before filtering.
        companyJo1.put("compId", sharedPrefs.getString("compId1", "-123"));
        companyJo1.put("name", sharedPrefs.getString("name1",""));
        companyJo1.put("type", sharedPrefs.getString("type1",""));
        companyJo1.put("classCode", sharedPrefs.getString("classCode1",""));
        companyJo1.put("typeDescription", sharedPrefs.getString("typeDescription1",""));
        companyJo1.put("company", sharedPrefs.getString("company1",""));
        companyJo1.put("photo", sharedPrefs.getString("photo1",""));

        companyJo2.put("compId", sharedPrefs.getString("compId2", "-123"));
        companyJo2.put("name", sharedPrefs.getString("name2",""));
        companyJo2.put("type", sharedPrefs.getString("type2",""));
        companyJo2.put("classCode", sharedPrefs.getString("classCode2",""));
        companyJo2.put("typeDescription", sharedPrefs.getString("typeDescription2",""));
        companyJo2.put("company", sharedPrefs.getString("company2",""));
        companyJo2.put("photo", sharedPrefs.getString("photo2",""));

        companyJo3.put("compId", sharedPrefs.getString("compId3", "-123"));
        companyJo3.put("name", sharedPrefs.getString("name3",""));
        companyJo3.put("type", sharedPrefs.getString("type3",""));
        companyJo3.put("classCode", sharedPrefs.getString("classCode3",""));
        companyJo3.put("typeDescription", sharedPrefs.getString("typeDescription3",""));
        companyJo3.put("company", sharedPrefs.getString("company3",""));
        companyJo3.put("photo", sharedPrefs.getString("photo3",""));

        companyJo4.put("compId", sharedPrefs.getString("compId4", "-123"));
        companyJo4.put("name", sharedPrefs.getString("name4",""));
        companyJo4.put("type", sharedPrefs.getString("type4",""));
        companyJo4.put("classCode", sharedPrefs.getString("classCode4",""));
        companyJo4.put("typeDescription", sharedPrefs.getString("typeDescription4",""));
        companyJo4.put("company", sharedPrefs.getString("company4",""));
        companyJo4.put("photo", sharedPrefs.getString("photo4",""));

        String compId1 = sharedPrefs.getString("compId1", "-123");
        String compId2 = sharedPrefs.getString("compId2", "-123");
        String compId3 = sharedPrefs.getString("compId3", "-123");
        String compId4 = sharedPrefs.getString("compId4", "-123");

        if (!"".equals(compId1) && !"-123".equals(compId1)) {
            companyList.add(companyJo1);
        }
        if (!"".equals(compId2) && !"-123".equals(compId2)) {
            companyList.add(companyJo2);
        }
        if (!"".equals(compId3) && !"-123".equals(compId3)) {
            companyList.add(companyJo3);
        }
        if (!"".equals(compId4) && !"-123".equals(compId4)) {
            companyList.add(companyJo4);
        }

        return companyList;
    }

    /**
     * Counts occupied slots with the same test, giving a value from 0 to 4.
     */
    public static int countCompanies(SharedPreferences sharedPrefs){
        int length = 0;
        String compId1 = sharedPrefs.getString("compId1", "-123");
        String compId2 = sharedPrefs.getString("compId2", "-123");
        String compId3 = sharedPrefs.getString("compId3", "-123");
        String compId4 = sharedPrefs.getString("compId4", "-123");
        if (!"".equals(compId1) && !"-123".equals(compId1)){
            length++;
        }
        if (!"".equals(compId2) && !"-123".equals(compId2)){
            length++;
        }
        if (!"".equals(compId3) && !"-123".equals(compId3)){
            length++;
        }
        if (!"".equals(compId4) && !"-123".equals(compId4)){
            length++;
        }

        return length;
    }

    /**
     * Compares the decimal text of compId with each stored slot id and returns false when any slot
     * holds it; e.g. 42 matches a stored "42" but not "042".
     */
    public static Boolean isCompanyAbsent(SharedPreferences sharedPrefs, int compId){
        String compId1 = sharedPrefs.getString("compId1", "-123");
        String compId2 = sharedPrefs.getString("compId2", "-123");
        String compId3 = sharedPrefs.getString("compId3", "-123");
        String compId4 = sharedPrefs.getString("compId4", "-123");
        if ( ("" + compId).equals(compId1) || ("" + compId).equals(compId2)
                || ("" + compId).equals(compId3) || ("" + compId).equals(compId4)){
            return false;
        } else {
            return true;
        }
    }

    /**
     * position is an index among occupied slots, not a slot number; e.g. with slots 2 and 4
     * filled, position 1 clears slot 4. Positions at or beyond the occupied count change nothing.
     */
    public static void removeCompany(SharedPreferences sharedPrefs, int position){
        SharedPreferences.Editor editor = sharedPrefs.edit();

        int count = 0;
        String compId1 = sharedPrefs.getString("compId1", "-123");
        String compId2 = sharedPrefs.getString("compId2", "-123");
        String compId3 = sharedPrefs.getString("compId3", "-123");
        String compId4 = sharedPrefs.getString("compId4", "-123");
        if (!"".equals(compId1) && !"-123".equals(compId1)){
            if (count == position){
                editor.putString("name1","");
                editor.putString("type1","");
                editor.putString("classCode1","");
                // Setting compId to the empty string marks the slot empty for the other slot
                // methods; the remaining fields are blanked as well.
                editor.putString("compId1","");
                editor.putString("typeDescription1","");
                editor.putString("photo1","");
                editor.putString("company1","");
                editor.commit();
            }
            // count advances only for occupied slots, which makes position match the order of
            // getCompanyList.
            count++;
        }
        if (!"".equals(compId2) && !"-123".equals(compId2)){
            if (count == position){
                editor.putString("name2","");
                editor.putString("type2","");
                editor.putString("classCode2","");
                editor.putString("compId2","");
                editor.putString("typeDescription2","");
                editor.putString("photo2","");
                editor.putString("company2","");
                editor.commit();
            }
            count++;
        }
        if (!"".equals(compId3) && !"-123".equals(compId3)){
            if (count == position){
                editor.putString("name3","");
                editor.putString("type3","");
                editor.putString("classCode3","");
                editor.putString("compId3","");
                editor.putString("typeDescription3","");
                editor.putString("photo3","");
                editor.putString("company3","");
                editor.commit();
            }
            count++;
        }
        if (!"".equals(compId4) && !"-123".equals(compId4)){
            if (count == position){
                editor.putString("name4","");
                editor.putString("type4","");
                editor.putString("classCode4","");
                editor.putString("compId4","");
                editor.putString("typeDescription4","");
                editor.putString("photo4","");
                editor.putString("company4","");
                editor.commit();
            }
            count++;
        }
    }

    /**
     * Writes into the lowest-numbered empty slot, so a slot freed by removeCompany is reused
     * first. The JSON needs name, type, classCode, compId and typeDescription: getString throws
     * JSONException for a missing key before commit, so nothing from that call is saved. When all
     * four slots are full nothing is written.
     */
    public static int addCompany(SharedPreferences sharedPrefs, JSONObject companyJo) throws JSONException {
        SharedPreferences.Editor editor = sharedPrefs.edit();

        String compId1 = sharedPrefs.getString("compId1", "-123");
        String compId2 = sharedPrefs.getString("compId2", "-123");
        String compId3 = sharedPrefs.getString("compId3", "-123");
        String compId4 = sharedPrefs.getString("compId4", "-123");

        if ("".equals(compId1) || "-123".equals(compId1)){
            editor.putString("name1",companyJo.getString("name"));
            editor.putString("type1",companyJo.getString("type"));
            editor.putString("classCode1",companyJo.getString("classCode"));
            editor.putString("compId1",companyJo.getString("compId"));
            editor.putString("typeDescription1",companyJo.getString("typeDescription"));
            // photo and company start empty for a newly added slot.
            editor.putString("photo1","");
            editor.putString("company1","");
            // Also records the added company's classCode under the unsuffixed key, overwriting the
            // value from any earlier add.
            editor.putString("classCode",companyJo.getString("classCode"));
            editor.commit();
        } else if ("".equals(compId2) || "-123".equals(compId2)){
            editor.putString("name2",companyJo.getString("name"));
            editor.putString("type2",companyJo.getString("type"));
            editor.putString("classCode2",companyJo.getString("classCode"));
            editor.putString("compId2",companyJo.getString("compId"));
            editor.putString("typeDescription2",companyJo.getString("typeDescription"));
            editor.putString("photo2","");
            editor.putString("company2","");
            editor.putString("classCode",companyJo.getString("classCode"));
            editor.commit();
        } else if ("".equals(compId3) || "-123".equals(compId3)){
            editor.putString("name3",companyJo.getString("name"));
            editor.putString("type3",companyJo.getString("type"));
            editor.putString("classCode3",companyJo.getString("classCode"));
            editor.putString("compId3",companyJo.getString("compId"));
            editor.putString("typeDescription3",companyJo.getString("typeDescription"));
            editor.putString("photo3","");
            editor.putString("company3","");
            editor.putString("classCode",companyJo.getString("classCode"));
            editor.commit();
        } else if ("".equals(compId4) || "-123".equals(compId4)){
            editor.putString("name4",companyJo.getString("name"));
            editor.putString("type4",companyJo.getString("type"));
            editor.putString("classCode4",companyJo.getString("classCode"));
            editor.putString("compId4",companyJo.getString("compId"));
            editor.putString("typeDescription4",companyJo.getString("typeDescription"));
            editor.putString("photo4","");
            editor.putString("company4","");
            editor.putString("classCode",companyJo.getString("classCode"));
            editor.commit();
        }

        // Returns the occupied count after the write, e.g. 4 when the store was already full.
        return countCompanies(sharedPrefs);
    }

    /**
     * Missing keys give empty strings, false flags, -123 for userId and duty, and 1 for islocked.
     */
    public static User loadUser(SharedPreferences sharedPrefs){
        User user = new User();
        user.setUserName(sharedPrefs.getString("userName",""));
        user.setPassword(sharedPrefs.getString("password",""));
        user.setRemember(sharedPrefs.getBoolean("remember",false));
        user.setLogin(sharedPrefs.getBoolean("login",false));
        user.setUserId(sharedPrefs.getInt("userId",-123));
        user.setCompany(sharedPrefs.getString("company",""));
        user.setDutyName(sharedPrefs.getString("dutyName",""));
        user.setIslocked(sharedPrefs.getInt("islocked",1));
        user.setMobile(sharedPrefs.getString("mobile",""));
        user.setName(sharedPrefs.getString("name",""));
        user.setDuty(sharedPrefs.getInt("duty",-123));
        return user;
    }

    /**
     * Writes the same keys loadUser reads; commit saves them synchronously.
     */
    public static void saveUser(SharedPreferences sharedPrefs,User user){
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("userName", user.getUserName());
        editor.putString("password", user.getPassword());
        editor.putString("name", user.getName());
        editor.putString("company", user.getCompany());
        editor.putInt("duty", user.getDuty());
        editor.putInt("islocked", user.getIslocked());
        editor.putString("dutyName", user.getDutyName());
        editor.putString("mobile", user.getMobile());
        editor.putBoolean("remember", user.getRemember());
        editor.putBoolean("login", user.getLogin());
        editor.putInt("userId", user.getUserId());
        editor.commit();
    }

    /**
     * Removes every key in the file, both the stored user and all four company slots.
     */
    public static void clearAll(SharedPreferences sharedPrefs){
        sharedPrefs.edit().clear().commit();
    }
}
