package com.zenritor.bigdata.android.account;

import static com.zenritor.bigdata.android.account.LoginTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.ServerTest;
import com.zenritor.bigdata.android.app.activity.IndexActivity;
import com.zenritor.bigdata.android.app.activity.LoginActivity;
import com.zenritor.bigdata.android.app.activity.PersonalBindingSensorActivity;
import com.zenritor.bigdata.android.app.activity.PersonalDutyListActivity;
import com.zenritor.bigdata.android.app.activity.PersonalInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class PersonalTest extends ServerTest {

    static View personal(IndexActivity index) throws Exception {
        index.findViewById(R.id.ll_bar_tab_personal).performClick();
        waitFor(() -> true);
        return index.getSupportFragmentManager().findFragmentByTag("Personal").getView();
    }

    @Test
    public void greetingAndBindingSensorPage() throws Exception {
        IndexActivity index = IndexTest.index();
        View page = personal(index);
        assertEquals("您好，张三", text(index, R.id.tv_personal_center_welcome));
        Intent[] next = new Intent[1];
        waitFor(() -> {
            page.findViewById(R.id.rl_personal_center_binding_sensor).performClick();
            return (next[0] = shadowOf(index).getNextStartedActivity()) != null;
        });
        PersonalBindingSensorActivity sensor = Robolectric.buildActivity(PersonalBindingSensorActivity.class, next[0]).setup().get();
        assertEquals("http://127.0.0.1:28080/farm/android/report/bindingSensor?userId=1",
                shadowOf((WebView) sensor.findViewById(R.id.wv_senser)).getLastLoadedUrl());
    }

    @Test
    public void noAuthorityShowsServerMessageThenLogout() throws Exception {
        IndexActivity index = IndexTest.index("lisi", "654321");
        View page = personal(index);
        waitFor(() -> {
            page.findViewById(R.id.rl_personal_center_binding_sensor).performClick();
            return "您没有绑定传感器的权限".equals(ShadowToast.getTextOfLatestToast());
        });
        page.findViewById(R.id.btn_personal_center_logout).performClick();
        SideMenuTest.confirm("确认退出登录吗？");
        assertFalse(index.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getBoolean("login", true));
        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("IndexActivity", next.getStringExtra("from"));
        assertTrue(index.isFinishing());
    }

    @Test
    public void personalInfoDutyChangeIsSaved() throws Exception {
        IndexActivity index = IndexTest.index();
        personal(index).findViewById(R.id.rl_personal_center_info).performClick();
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class,
                shadowOf(index).getNextStartedActivity()).setup().get();
        assertEquals("test", text(info, R.id.tv_personal_info_username));
        assertEquals("张三", text(info, R.id.tv_personal_info_name));
        assertEquals("13800000001", text(info, R.id.tv_personal_info_phone));
        info.findViewById(R.id.rl_personal_info_duty).performClick();
        IntentForResult toDuty = shadowOf(info).getNextStartedActivityForResult();
        PersonalDutyListActivity swiped = Robolectric.buildActivity(PersonalDutyListActivity.class, toDuty.intent).setup().get();
        swiped.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0));
        swiped.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 400, 200, 0));
        assertTrue(swiped.isFinishing());
        shadowOf(info).receiveResult(toDuty.intent, Activity.RESULT_OK, shadowOf(swiped).getResultIntent());
        assertEquals(-123, info.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("duty", 0));
        PersonalDutyListActivity duty = Robolectric.buildActivity(PersonalDutyListActivity.class, toDuty.intent).setup().get();
        ListView list = (ListView) duty.findViewById(R.id.lv_personal_duty_list);
        waitFor(() -> list.getCount() == 5);
        shadowOf(list).performItemClick(2);
        shadowOf(info).receiveResult(toDuty.intent, Activity.RESULT_OK, shadowOf(duty).getResultIntent());
        waitFor(() -> "饲养人员".equals(text(info, R.id.tv_personal_info_duty)));
        assertEquals("个人信息修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("3", SideMenuTest.query("SELECT duty FROM App_User WHERE userId = 1"));
    }
}
