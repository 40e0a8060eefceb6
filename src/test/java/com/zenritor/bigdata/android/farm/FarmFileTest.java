package com.zenritor.bigdata.android.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.FarmFileActivity;
import com.zenritor.bigdata.android.app.activity.FarmFileEnvirentActivity;
import com.zenritor.bigdata.android.app.activity.FarmFileUserActivity;
import com.zenritor.bigdata.android.app.activity.FarmFileWaterActivity;
import com.zenritor.bigdata.android.app.activity.FarmFileWeightActivity;
import com.zenritor.bigdata.android.app.activity.FarmMapActivity;
import com.zenritor.bigdata.android.app.activity.HouseVideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FarmFileTest extends FarmLogin {

    static final String SRV = "http://127.0.0.1:28080/farm/";

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps a hub tab and opens the report screen it starts; checks the farm header from the server and the page. */
    static Activity report(FarmFileActivity hub, int tab, Class<? extends Activity> screen, String title, String page) throws Exception {
        hub.findViewById(tab).performClick();
        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(screen, next).setup().get();
        assertEquals(title, text(a, R.id.tv_bar_title));
        waitFor(() -> a.findViewById(R.id.ll_my_farm_search).getVisibility() == View.VISIBLE);
        assertEquals("东山养猪场    图", text(a, R.id.tv_farm_search_name));
        assertEquals("13900000001", text(a, R.id.tv_farm_search_tell));
        assertEquals("示例省东山县东山镇一号", text(a, R.id.tv_farm_search_address));
        assertEquals("养猪场", text(a, R.id.tv_farm_search_type));
        assertEquals("管理部门：养猪事业部", text(a, R.id.tv_farm_search_department));
        String url = SRV + "android/report/" + page + "?farmId=1";
        WebView web = a.findViewById(R.id.wv_status_web);
        assertEquals(url, loadedUrl(web));
        assertEquals("JSESSIONID=" + session(), CookieManager.getInstance().getCookie(url));
        a.findViewById(R.id.fab_status_web_refresh).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        return a;
    }

    @Test
    public void hubAndReports() throws Exception {
        login();
        Intent open = new Intent().putExtra("totleName", "东山养猪场").putExtra("farmId", 1);
        FarmFileActivity hub = Robolectric.buildActivity(FarmFileActivity.class, open).setup().get();
        assertEquals("东山养猪场", text(hub, R.id.tv_bar_title));
        String url = SRV + "url_app_farm_farmFile";
        assertEquals(url, loadedUrl(hub.findViewById(R.id.wv_status_web_file)));
        assertEquals("JSESSIONID=" + session(), CookieManager.getInstance().getCookie(url));
        String html = fetch(url);
        assertTrue(html, html.contains("当前用户：张三") && html.contains("北湖养鸡场"));

        report(hub, R.id.imageViewUser, FarmFileUserActivity.class, "详细信息", "farmFileUser");
        report(hub, R.id.imageViewWater, FarmFileWaterActivity.class, "水电料信息", "farmFileWater");
        report(hub, R.id.imageViewWeight, FarmFileWeightActivity.class, "个体称重", "farmFileWeight");
        Activity env = report(hub, R.id.imageViewEnvirent, FarmFileEnvirentActivity.class, "环境信息", "farmFileEnvirent");
        html = fetch(SRV + "android/report/farmFileEnvirent?farmId=1");
        assertTrue(html, html.contains("东山养猪场 环境信息") && html.contains("当前用户：张三") && html.contains("A03"));
        hub.findViewById(R.id.imageViewVideo).performClick();
        Intent video = shadowOf(hub).getNextStartedActivity();
        assertEquals(HouseVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(1, video.getIntExtra("farmId", 0));

        // the header's icons: the file back to the hub, the map to the farm map
        env.findViewById(R.id.iv_my_farm_file).performClick();
        assertEquals(FarmFileActivity.class.getName(), shadowOf(env).getNextStartedActivity().getComponent().getClassName());
        env.findViewById(R.id.iv_my_farm_map).performClick();
        Intent map = shadowOf(env).getNextStartedActivity();
        assertEquals(FarmMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(SRV + "url_app_report_mapBoardForFarm?userId=1&farmAlarm=false&count=0&isOnLine=1&farmId=1", map.getStringExtra("url"));
    }
}
