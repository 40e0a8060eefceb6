/*
 * Drives LoginActivity, RegistActivity and IndexActivity through Robolectric against StubServer.
 * Small static helpers open activities, type, click, read toasts and started intents, and query
 * the server's database. Replies are handled off the main thread, so tests wait with waitFor for a
 * toast or a view state instead of asserting right after a click. Shadows record the intents and
 * results activities produce without acting on them, so chains such as login to index, or register
 * back to login, are joined by passing the captured intent or result on by hand.
 */
package com.zenritor.bigdata.android.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.ServerTest;
import com.zenritor.bigdata.android.app.activity.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;

/** Log in, register, IndexActivity's tabs and the side menu. */
public class AccountTest extends ServerTest {

    static <T extends Activity> T open(Class<T> c, Intent intent) {
        // setup brings the activity through create, start and resume to a visible state; a null
        // intent is allowed.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Each call consumes one recorded start; it returns null when nothing more was started.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The stand-in server's answer to a one-value query. */
    static String query(String sql) {
        try (Cursor c = StubServer.get().db().rawQuery(sql, null)) {
            // Reads only the first column of the first row; an empty result makes getString throw.
            c.moveToFirst();
            return c.getString(0);
        }
    }

    static void confirm(String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the latest alert shows a different message. Otherwise it presses the positive
        // button and runs the main looper, so the button's work is done before the caller checks.
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void submit(LoginActivity login, String name, String password, boolean remember) throws Exception {
        type(login, R.id.et_login_username_input, name);
        type(login, R.id.et_login_password_input, password);
        ((CheckBox) login.findViewById(R.id.cb_login_remember_password)).setChecked(remember);
        // Clearing toasts first lets the wait below see only the toast this submit produces.
        ShadowToast.reset();
        click(login, R.id.btn_login_login);
        // The toast marks the reply as handled; a submit that shows none times out after 10 s.
        waitFor(() -> toast() != null);
    }

    /** Logs in through LoginActivity; returns the intent it starts (null if none). */
    static Intent login(String name, String password) throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        submit(login, name, password, false);
        // Read after the toast; a refused login starts nothing, so this is null.
        return shadowOf(login).getNextStartedActivity();
    }

    static IndexActivity index(String name, String password) throws Exception {
        // A refused login gives a null intent here, and IndexActivity is then built without one.
        return open(IndexActivity.class, login(name, password));
    }

    /** Robolectric draws no frames: advance the clock and draw, so slides (side menu) run. */
    static boolean frame(Activity a) {
        // Fifty milliseconds of looper time per call; repeated through waitFor, the drawer's slide
        // advances until it settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View root = a.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        // Always true, so it can lead a condition with &&, as in menuOpen.
        return true;
    }

    static boolean menuOpen(IndexActivity index) {
        return frame(index) && index.getSideMenu().isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void loginRemembersPasswordAndOpensIndex() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        // Asking to remember means a fresh LoginActivity must refill both fields and tick the box
        // from what was saved.
        submit(login, "test", "123456", true);
        assertEquals(IndexActivity.class.getName(), started(login));
        LoginActivity again = open(LoginActivity.class, null);
        assertEquals("test", text(again, R.id.et_login_username_input));
        assertEquals("123456", text(again, R.id.et_login_password_input));
        assertTrue(((CheckBox) again.findViewById(R.id.cb_login_remember_password)).isChecked());
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.btn_login_login);
        assertEquals(login.getString(R.string.string_tip_login_enter_username), toast());
        type(login, R.id.et_login_username_input, "test");
        click(login, R.id.btn_login_login);
        assertEquals(login.getString(R.string.string_tip_login_enter_password), toast());
        // A wrong password starts no activity, so login returns null.
        assertNull(login("test", "wrong"));
        assertEquals("用户名或密码错误", toast());
        StubServer.stop(); // a post that fails is told as a time-out, and the dialog closes
        LoginActivity failed = open(LoginActivity.class, null);
        submit(failed, "test", "123456", false);
        assertEquals(login.getString(R.string.string_tip_server_time_out), toast());
        assertFalse(failed.loadingDialog.isShowing());
    }

    @Test
    public void registerReturnsNameToLogin() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.btn_login_regist);
        Intent toRegist = shadowOf(login).getNextStartedActivity();
        RegistActivity regist = open(RegistActivity.class, toRegist);
        Spinner duty = (Spinner) regist.findViewById(R.id.sp_regist_duty_input);
        // Duty choices come from the server; a count of five means the list reply has been
        // applied, with a choice preselected.
        waitFor(() -> duty.getCount() == 5);
        assertEquals("技术人员", duty.getSelectedItem());
        type(regist, R.id.et_regist_username_input, "zhaoliu");
        type(regist, R.id.et_regist_password_input, "pw1234");
        // Mismatched passwords are refused before the telephone number is checked.
        type(regist, R.id.et_regist_password_twice_input, "pw12345");
        click(regist, R.id.btn_regist_ok);
        assertEquals("两次密码输入不一致", toast());
        type(regist, R.id.et_regist_password_twice_input, "pw1234");
        // Ten digits are refused; the eleven-digit number below passes.
        type(regist, R.id.et_regist_telephone_input, "1380000000");
        click(regist, R.id.btn_regist_ok);
        assertEquals("请输入11位手机号码", toast());
        type(regist, R.id.et_regist_telephone_input, "13800000009");
        type(regist, R.id.et_regist_name_input, "赵六");
        type(regist, R.id.et_regist_company_input, "示例农牧集团");
        click(regist, R.id.btn_regist_ok);
        waitFor(regist::isFinishing);
        // Robolectric does not route results back, so the registration result is delivered to the
        // login screen by hand.
        shadowOf(login).receiveResult(toRegist, Activity.RESULT_OK, shadowOf(regist).getResultIntent());
        assertEquals("zhaoliu", text(login, R.id.et_login_username_input));
        // The new account must then be able to log in.
        assertNotNull(login("zhaoliu", "pw1234"));
    }

    @Test
    public void registerBeforeOrWithoutTheDutyList() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this blocked task holds back every AsyncTask
        // queued after it until countDown.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        RegistActivity early = open(RegistActivity.class, null); // its duty list request waits behind the hold
        // With the duty list not yet loaded, the empty form is refused on its first field, the
        // user name.
        click(early, R.id.btn_regist_ok);
        assertEquals("请输入用户名", toast());
        hold.countDown();
        Spinner duty = (Spinner) early.findViewById(R.id.sp_regist_duty_input);
        waitFor(() -> duty.getCount() == 5);
        // The refused click must not have finished the activity.
        assertFalse(early.isFinishing());

        StubServer.stop(); // the duty list request fails
        RegistActivity regist = open(RegistActivity.class, null);
        // A form that passes every field check; only the duty is missing, since its list never
        // loaded.
        String[] form = {"zhaoliu", "pw1234", "pw1234", "13800000009", "赵六", "示例农牧集团"};
        int[] ids = {R.id.et_regist_username_input, R.id.et_regist_password_input, R.id.et_regist_password_twice_input,
                R.id.et_regist_telephone_input, R.id.et_regist_name_input, R.id.et_regist_company_input};
        for (int i = 0; i < ids.length; i++) {
            type(regist, ids[i], form[i]);
        }
        click(regist, R.id.btn_regist_ok);
        assertEquals("请选择人员类型", toast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, for the labels
    public void tabsSwitchAndHighlight() throws Exception {
        IndexActivity index = index("test", "123456");
        String[] tags = {"Home", "Product", "Company", "Collection", "Personal"};
        int[] tabs = {R.id.ll_bar_tab_home, R.id.ll_bar_tab_product, R.id.ll_bar_tab_company, R.id.ll_bar_tab_collection, R.id.ll_bar_tab_personal};
        int[] icons = {R.id.iv_bar_tab_home, R.id.iv_bar_tab_product, R.id.iv_bar_tab_company, R.id.iv_bar_tab_collection, R.id.iv_bar_tab_personal};
        int[] on = {R.drawable.ic_tab_index_click, R.drawable.ic_tab_map_click, R.drawable.ic_tab_company_click,
                R.drawable.ic_tab_collection_click, R.drawable.ic_tab_personal_click};
        // The tabs are walked from last to first, so each click leaves a different tab and the
        // first check does not see the starting state.
        for (int t = tabs.length - 1; t >= 0; t--) {
            click(index, tabs[t]);
            // waitFor with a condition that is always true idles the main looper exactly once.
            waitFor(() -> true);
            for (int i = 0; i < tabs.length; i++) {
                // The tag serves as the assertion message, naming the tab that failed.
                assertEquals(tags[i], i != t, index.getSupportFragmentManager().findFragmentByTag(tags[i]).isHidden());
                ImageView icon = (ImageView) index.findViewById(icons[i]);
                // Exactly the clicked tab's icon must come from its highlighted drawable.
                assertEquals(tags[i], i == t, shadowOf(icon.getDrawable()).getCreatedFromResId() == on[i]);
            }
        }
        click(index, R.id.ll_bar_tab_collection);
        // Drawing a frame first makes the label's line count reflect real text widths.
        waitFor(() -> frame(index));
        assertEquals(1, ((TextView) index.findViewById(R.id.switchFarmIp_back)).getLineCount());
        click(index, R.id.ll_bar_tab_company);
        click(index, R.id.ll_bar_tab_personal);
        waitFor(() -> true);
        View personal = index.getSupportFragmentManager().findFragmentByTag("Personal").getView();
        assertEquals("个人中心", ((TextView) personal.findViewById(R.id.tv_bar_title)).getText().toString());
    }

    @Test
    public void indexIsBuiltAgainWhenTheSystemRecreatesIt() throws Exception {
        ActivityController<IndexActivity> controller = Robolectric.buildActivity(IndexActivity.class, login("test", "123456")).setup();
        // recreate destroys and rebuilds the activity from its saved state; Home must still be the
        // visible tab and switching tabs must still work.
        controller.recreate();
        IndexActivity index = controller.get();
        assertFalse(index.getSupportFragmentManager().findFragmentByTag("Home").isHidden());
        click(index, R.id.ll_bar_tab_personal);
        waitFor(() -> true);
        assertFalse(index.getSupportFragmentManager().findFragmentByTag("Personal").isHidden());
    }

    @Test
    public void navIconsToggleSideMenuAndBackTwiceExits() throws Exception {
        IndexActivity index = index("test", "123456");
        String[] tags = {"Home", "Product", "Company", "Personal"};
        int[] tabs = {R.id.ll_bar_tab_home, R.id.ll_bar_tab_product, R.id.ll_bar_tab_company, R.id.ll_bar_tab_personal};
        for (int i = 0; i < tags.length; i++) {
            click(index, tabs[i]);
            // The personal tab's nav icon has a different id from the other three tabs' icons.
            View nav = index.getSupportFragmentManager().findFragmentByTag(tags[i]).getView()
                    .findViewById(i == 3 ? R.id.iv_nav : R.id.iv_fragment_home_bar_nav);
            nav.performClick();
            // menuOpen draws a frame on every check, so the drawer's animation can finish within
            // waitFor.
            waitFor(() -> menuOpen(index));
            nav.performClick();
            waitFor(() -> !menuOpen(index));
        }
        // The first back press shows the exit hint and keeps the activity; the second finishes it.
        index.onBackPressed();
        assertEquals(index.getString(R.string.string_tip_twice_to_exit), toast());
        assertFalse(index.isFinishing());
        index.onBackPressed();
        assertTrue(index.isFinishing());
    }

    @Test
    public void sideMenuRowsOpenTheirScreensAndLogTheAction() throws Exception {
        IndexActivity index = index("test", "123456");
        int[] rows = {R.id.rl_sidemenu_product, R.id.rl_sidemenu_company, R.id.rl_sidemenu_news, R.id.rl_sidemenu_technology,
                R.id.rl_sidemenu_guide, R.id.rl_sidemenu_collection, R.id.rl_sidemenu_suggestion, R.id.rl_sidemenu_about, R.id.rl_sidemenu_contact};
        Class<?>[] screens = {LevelOneActivity.class, CompanyConditionActivity.class, NewsListActivity.class, TechnologyConditionActivity.class,
                GuideActivity.class, MyCollectionActivity.class, SuggestionActivity.class, AboutActivity.class, ContactActivity.class};
        assertEquals("软件指南", ((TextView) ((ViewGroup) index.findViewById(R.id.rl_sidemenu_guide)).getChildAt(0)).getText());
        for (int i = 0; i < rows.length; i++) {
            click(index, rows[i]);
            // Each row click records one started activity, which started reads and consumes.
            assertEquals(screens[i].getName(), started(index));
        }
        click(index, R.id.ll_bar_tab_personal);
        // show opens the side menu so its home row can be clicked while the personal tab is shown.
        index.getSideMenu().show();
        click(index, R.id.rl_sidemenu_index);
        waitFor(() -> !menuOpen(index));
        assertFalse(index.getSupportFragmentManager().findFragmentByTag("Home").isHidden());
        assertTrue(index.getSupportFragmentManager().findFragmentByTag("Personal").isHidden());
        // Each side menu choice is logged for user 1 as a behaviorType 1 row. Ordered by id, the
        // module names must list the ten clicks in order, the home row last. Logging happens in
        // the background, hence the wait.
        waitFor(() -> "产品信息,厂家信息,行业资讯,技术资料,软件指南,我的目录,意见反馈,关于我们,联系我们,平台首页".equals(query("SELECT group_concat(modleName)"
                + " FROM (SELECT modleName FROM App_UserBehavior WHERE userId = 1 AND behaviorType = 1 ORDER BY id)")));
        click(index, R.id.rl_sidemenu_exit);
        confirm("确认退出应用？");
        assertTrue(index.isFinishing());
    }

    @Test
    public void sideMenuHeaderLogsInAndOut() throws Exception {
        // Built with no login intent and no saved login, since ServerTest removes the app's data
        // after each test, so the header invites a login.
        IndexActivity index = open(IndexActivity.class, null);
        assertEquals("点击登录", text(index, R.id.tv_sidemenu_login));
        click(index, R.id.ll_sidemenu_personal_text);
        IntentForResult toLogin = shadowOf(index).getNextStartedActivityForResult();
        // The header starts login for a result with request code 2.
        assertEquals(2, toLogin.requestCode);
        LoginActivity login = open(LoginActivity.class, toLogin.intent);
        submit(login, "test", "123456", false);
        // The login result is delivered by hand; the header then shows the user name and a log-out
        // label.
        shadowOf(index).receiveResult(toLogin.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertEquals("test", text(index, R.id.tv_sidemenu_personal));
        assertEquals("退出登录", text(index, R.id.tv_sidemenu_login));
        click(index, R.id.ll_sidemenu_personal_text);
        // Confirming log-out clears the saved login flag, starts LoginActivity and finishes the
        // index.
        confirm("确认退出登录？");
        assertFalse(index.getSharedPreferences("userInfo", 0).getBoolean("login", true));
        assertEquals(LoginActivity.class.getName(), started(index));
        assertTrue(index.isFinishing());
    }
}
