/*
 * Robolectric tests of the farm file hub and the screens its tabs open. report taps a tab, builds
 * the started screen, waits for the farm header, and checks its fields, the report page URL, the
 * cache mode and that refresh reloads the page. iconDraws renders the name view into a bitmap and
 * counts bitmap draws, to tell whether the video icon is drawn. One test walks every tab from the
 * hub; the other swaps the farm reply for an empty list and then for a time-out, and checks each
 * screen's fallback.
 */
package com.zenritor.bigdata.android.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.FarmFileActivity;
import com.zenritor.bigdata.android.app.activity.FarmFileAlarmActivity;
import com.zenritor.bigdata.android.app.activity.FarmFileEnvirentActivity;
import com.zenritor.bigdata.android.app.activity.FarmFileUserActivity;
import com.zenritor.bigdata.android.app.activity.FarmFileWaterActivity;
import com.zenritor.bigdata.android.app.activity.FarmFileWeightActivity;
import com.zenritor.bigdata.android.app.activity.FarmMapActivity;
import com.zenritor.bigdata.android.app.activity.HouseVideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class FarmFileTest extends FarmLogin {

    /** Taps a hub tab, opens the screen it starts; checks the farm header from the server, the page and refresh. */
    static Activity report(FarmFileActivity hub, int tab, Class<? extends Activity> screen, String title, String page) throws Exception {
        hub.findViewById(tab).performClick();
        // The hub only records the intent it starts, so the screen is built from that intent and
        // carries the hub's extras.
        Activity a = Robolectric.buildActivity(screen, shadowOf(hub).getNextStartedActivity()).setup().get();
        assertEquals(title, text(a, R.id.tv_bar_title));
        // The header turns visible once the farm reply is handled, so the field checks below see
        // loaded values.
        waitFor(() -> a.findViewById(R.id.ll_my_farm_search).getVisibility() == View.VISIBLE);
        assertEquals("东山养猪场    图|13900000001|示例省东山县东山镇一号|养猪场|管理部门：养猪事业部",
                String.join("|", text(a, R.id.tv_farm_search_name), text(a, R.id.tv_farm_search_tell),
                        text(a, R.id.tv_farm_search_address), text(a, R.id.tv_farm_search_type), text(a, R.id.tv_farm_search_department)));
        // Exactly one bitmap draw means the name shows its icon once.
        assertEquals(1, iconDraws(a.findViewById(R.id.tv_farm_search_name)));
        WebView web = a.findViewById(R.id.wv_status_web);
        assertPage(SRV + "android/report/" + page + "?farmId=1", web);
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode()); // a cached page only while fresh
        // Tapping the floating refresh button must reload the page exactly once.
        a.findViewById(R.id.fab_status_web_refresh).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        return a;
    }

    /** How often drawing the name draws its video icon (a bitmap). */
    static int iconDraws(TextView name) {
        // A one-element array lets the anonymous Canvas subclass change the count.
        int[] draws = {0};
        // The view needs a non-zero width and height, because createBitmap rejects a zero size.
        name.draw(new Canvas(Bitmap.createBitmap(name.getWidth(), name.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                draws[0]++;
                // Passing the call through lets drawing go on as usual while it is counted.
                super.drawBitmap(bitmap, src, dst, paint);
            }
        });
        return draws[0];
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text drawing, for the name's icon
    public void hubAndReports() throws Exception {
        login();
        Intent open = new Intent().putExtra("totleName", "东山养猪场").putExtra("farmId", 1);
        FarmFileActivity hub = Robolectric.buildActivity(FarmFileActivity.class, open).setup().get();
        // The hub's title is the farm name from the intent.
        assertEquals("东山养猪场", text(hub, R.id.tv_bar_title));
        WebView hubPage = hub.findViewById(R.id.wv_status_web_file);
        assertPage(SRV + "url_app_farm_farmFile", hubPage);
        assertEquals(WebSettings.LOAD_DEFAULT, hubPage.getSettings().getCacheMode());

        report(hub, R.id.imageViewUser, FarmFileUserActivity.class, "详细信息", "farmFileUser");
        report(hub, R.id.imageViewWater, FarmFileWaterActivity.class, "水电料信息", "farmFileWater");
        report(hub, R.id.imageViewWeight, FarmFileWeightActivity.class, "个体称重", "farmFileWeight");
        // The environment screen is kept so its header icons can be tapped later.
        Activity env = report(hub, R.id.imageViewEnvirent, FarmFileEnvirentActivity.class, "环境信息", "farmFileEnvirent");
        // The report page is fetched directly to check its content, not just its URL.
        String html = fetch(SRV + "android/report/farmFileEnvirent?farmId=1");
        assertTrue(html, html.contains("东山养猪场 环境信息") && html.contains("当前用户：张三") && html.contains("A03"));
        hub.findViewById(R.id.imageViewVideo).performClick();
        // The video tab opens the house video screen for the same farm id.
        Intent video = shadowOf(hub).getNextStartedActivity();
        assertEquals(HouseVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(1, video.getIntExtra("farmId", 0));

        // the header's icons: the file back to the hub, the map to the farm map
        env.findViewById(R.id.iv_my_farm_file).performClick();
        assertEquals(FarmFileActivity.class.getName(), shadowOf(env).getNextStartedActivity().getComponent().getClassName());
        env.findViewById(R.id.iv_my_farm_map).performClick();
        assertEquals(FarmMapActivity.class.getName(), shadowOf(env).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyOrTimedOutFarmReply() throws Exception {
        login();
        Intent open = new Intent().putExtra("totleName", "东山养猪场").putExtra("farmId", 1);
        // All five screens share the farm header and its loading path.
        List<Class<? extends Activity>> screens = Arrays.asList(FarmFileUserActivity.class, FarmFileWaterActivity.class,
                FarmFileWeightActivity.class, FarmFileEnvirentActivity.class, FarmFileAlarmActivity.class);
        // an empty farm list: the default header shows, and its name and icons open nothing
        answer("url_app_farm_farmId", "{\"success\":true,\"data\":[]}");
        for (Class<? extends Activity> screen : screens) {
            Activity a = Robolectric.buildActivity(screen, open).setup().get();
            waitFor(() -> a.findViewById(R.id.ll_my_farm_search).getVisibility() == View.VISIBLE);
            for (int id : new int[] {R.id.tv_farm_search_name, R.id.iv_my_farm_file, R.id.iv_my_farm_map}) {
                a.findViewById(id).performClick();
            }
            // None of the three taps starts an activity.
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        // a time-out: the tip shows and the loading dialog closes
        answer("url_app_farm_farmId", "TIME_OUT");
        for (Class<? extends Activity> screen : screens) {
            // Clearing the toast keeps the previous screen's toast from ending this wait at once.
            ShadowToast.reset();
            Robolectric.buildActivity(screen, open).setup();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("连接服务器超时，请稍后重试", ShadowToast.getTextOfLatestToast());
            // After the time-out, the loading dialog must be closed, not just the tip shown.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
