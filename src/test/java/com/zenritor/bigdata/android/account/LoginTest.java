package com.zenritor.bigdata.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.ServerTest;
import com.zenritor.bigdata.android.app.activity.IndexActivity;
import com.zenritor.bigdata.android.app.activity.LoginActivity;
import com.zenritor.bigdata.android.app.activity.RegistActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ServerTest {

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    /** Logs in through LoginActivity; returns the intent it starts (null if none). */
    static Intent login(String name, String password, boolean remember) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(login, name, password, remember);
        return shadowOf(login).getNextStartedActivity();
    }

    static void submit(LoginActivity login, String name, String password, boolean remember) throws Exception {
        type(login, R.id.et_login_username_input, name);
        type(login, R.id.et_login_password_input, password);
        ((CheckBox) login.findViewById(R.id.cb_login_remember_password)).setChecked(remember);
        ShadowToast.reset();
        login.findViewById(R.id.btn_login_login).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void loginRemembersPasswordAndOpensIndex() throws Exception {
        Intent next = login("test", "123456", true);
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SUCCESS", next.getStringExtra("loginResult"));
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("test", text(again, R.id.et_login_username_input));
        assertEquals("123456", text(again, R.id.et_login_password_input));
        assertTrue(((CheckBox) again.findViewById(R.id.cb_login_remember_password)).isChecked());
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login_login).performClick();
        assertEquals(login.getString(R.string.string_tip_login_enter_username), ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_login_username_input, "test");
        login.findViewById(R.id.btn_login_login).performClick();
        assertEquals(login.getString(R.string.string_tip_login_enter_password), ShadowToast.getTextOfLatestToast());
        assertNull(login("test", "wrong", false));
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerReturnsNameToLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login_regist).performClick();
        Intent toRegist = shadowOf(login).getNextStartedActivity();
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, toRegist).setup().get();
        Spinner duty = (Spinner) regist.findViewById(R.id.sp_regist_duty_input);
        waitFor(() -> duty.getCount() == 5);
        assertEquals("技术人员", duty.getSelectedItem());
        type(regist, R.id.et_regist_username_input, "zhaoliu");
        type(regist, R.id.et_regist_password_input, "pw1234");
        type(regist, R.id.et_regist_password_twice_input, "pw12345");
        regist.findViewById(R.id.btn_regist_ok).performClick();
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
        type(regist, R.id.et_regist_password_twice_input, "pw1234");
        type(regist, R.id.et_regist_telephone_input, "1380000000");
        regist.findViewById(R.id.btn_regist_ok).performClick();
        assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
        type(regist, R.id.et_regist_telephone_input, "13800000009");
        type(regist, R.id.et_regist_name_input, "赵六");
        type(regist, R.id.et_regist_company_input, "示例农牧集团");
        regist.findViewById(R.id.btn_regist_ok).performClick();
        waitFor(regist::isFinishing);
        shadowOf(login).receiveResult(toRegist, Activity.RESULT_OK, shadowOf(regist).getResultIntent());
        assertEquals("zhaoliu", text(login, R.id.et_login_username_input));
        assertEquals(IndexActivity.class.getName(), login("zhaoliu", "pw1234", false).getComponent().getClassName());
    }
}
