package com.zenritor.bigdata.android.account;

import static com.zenritor.bigdata.android.account.LoginTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.ServerTest;
import com.zenritor.bigdata.android.app.activity.AboutActivity;
import com.zenritor.bigdata.android.app.activity.CompanyConditionActivity;
import com.zenritor.bigdata.android.app.activity.ContactActivity;
import com.zenritor.bigdata.android.app.activity.GuideActivity;
import com.zenritor.bigdata.android.app.activity.IndexActivity;
import com.zenritor.bigdata.android.app.activity.LevelOneActivity;
import com.zenritor.bigdata.android.app.activity.LoginActivity;
import com.zenritor.bigdata.android.app.activity.MyCollectionActivity;
import com.zenritor.bigdata.android.app.activity.NewsListActivity;
import com.zenritor.bigdata.android.app.activity.SuggestionActivity;
import com.zenritor.bigdata.android.app.activity.TechnologyConditionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

public class SideMenuTest extends ServerTest {

    /** The stand-in server's answer to a one-value query. */
    static String query(String sql) {
        try (Cursor c = StubServer.get().db().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    static void confirm(String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowsOpenTheirScreensAndLogTheAction() throws Exception {
        IndexActivity index = IndexTest.index();
        int[] rows = {R.id.rl_sidemenu_product, R.id.rl_sidemenu_company, R.id.rl_sidemenu_news, R.id.rl_sidemenu_technology,
                R.id.rl_sidemenu_guide, R.id.rl_sidemenu_collection, R.id.rl_sidemenu_suggestion, R.id.rl_sidemenu_about, R.id.rl_sidemenu_contact};
        Class<?>[] screens = {LevelOneActivity.class, CompanyConditionActivity.class, NewsListActivity.class, TechnologyConditionActivity.class,
                GuideActivity.class, MyCollectionActivity.class, SuggestionActivity.class, AboutActivity.class, ContactActivity.class};
        for (int i = 0; i < rows.length; i++) {
            index.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
        }
        index.findViewById(R.id.ll_bar_tab_personal).performClick();
        index.getSideMenu().show();
        index.findViewById(R.id.rl_sidemenu_index).performClick();
        waitFor(() -> IndexTest.menuClosed(index));
        assertFalse(index.getSupportFragmentManager().findFragmentByTag("Home").isHidden());
        assertTrue(index.getSupportFragmentManager().findFragmentByTag("Personal").isHidden());
        waitFor(() -> "产品信息,厂家信息,行业资讯,技术资料,软件指南,我的目录,意见反馈,关于我们,联系我们,平台首页".equals(query("SELECT group_concat(modleName)"
                + " FROM (SELECT modleName FROM App_UserBehavior WHERE userId = 1 AND behaviorType = 1 ORDER BY id)")));
        index.findViewById(R.id.rl_sidemenu_exit).performClick();
        confirm("确认退出应用？");
        assertTrue(index.isFinishing());
    }

    @Test
    public void headerLogsInAndOut() throws Exception {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        assertEquals("点击登录", text(index, R.id.tv_sidemenu_login));
        index.findViewById(R.id.ll_sidemenu_personal_text).performClick();
        IntentForResult toLogin = shadowOf(index).getNextStartedActivityForResult();
        assertEquals(2, toLogin.requestCode);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
        LoginTest.submit(login, "test", "123456", false);
        shadowOf(index).receiveResult(toLogin.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertEquals("test", text(index, R.id.tv_sidemenu_personal));
        assertEquals("退出登录", text(index, R.id.tv_sidemenu_login));
        index.findViewById(R.id.ll_sidemenu_personal_text).performClick();
        confirm("确认退出登录？");
        assertFalse(index.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getBoolean("login", true));
        assertEquals(LoginActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
        assertTrue(index.isFinishing());
    }

    @Test
    public void aboutAndContactPages() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.string_sidebar_about), text(about, R.id.tv_bar_title));
        assertTrue(shadowOf((WebView) about.findViewById(R.id.wv_page_about_content)).getLastLoadData().data.contains("国产电子元器件产品手册"));
        about.findViewById(R.id.iv_back).performClick();
        assertTrue(about.isFinishing());
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        assertEquals(contact.getString(R.string.string_sidebar_contact), text(contact, R.id.tv_bar_title));
        contact.onBackPressed();
        assertTrue(contact.isFinishing());
    }
}
