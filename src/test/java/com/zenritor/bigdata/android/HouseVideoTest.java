/*
 * Robolectric tests of the house video screens, run against StubServer data. They open either
 * IndexActivity's video tab or HouseVideoActivity directly, and wait until the device list loading
 * dialogs close. Then they check device and channel counts, channel names and which preview
 * channels the SDK lists as open. Because that list outlives a single test, logIn records its
 * length and previews() returns only the channels beyond it, in opening order; an empty result
 * after leaving a screen shows its previews were stopped. Some tests edit Farm_Video rows first to
 * force a failed device login or a recorder with fewer channels.
 */
package com.zenritor.bigdata.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.hikvision.netsdk.HCNetSDK;
import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.app.activity.FarmFileActivity;
import com.zenritor.bigdata.android.app.activity.HouseVideoActivity;
import com.zenritor.bigdata.android.app.activity.IndexActivity;
import com.zenritor.bigdata.android.app.base.PlaySurfaceView;
import com.zenritor.bigdata.android.app.fragment.HouseVideoFragment;
import com.zenritor.bigdata.android.app.fragment.StatusInfoFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** House video: farm 1 has two recorders (16 channels each at port 8000), farm 2 none. */
public class HouseVideoTest extends ServerTest {

    /**
     * Built on the first openVideoTab call of a test and reused on later visits, so the farm list
     * loads only once.
     */
    private IndexActivity index;
    /**
     * Length of the SDK's open-preview list when this test began.
     */
    private int before;

    @Before
    public void logIn() {
        // Saved credentials make the app start as logged-in user 1.
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putString("userName", "test")
                .putString("password", "123456").putInt("userId", 1).putBoolean("login", true).commit();
        // the SDK stand-in lives as long as the JVM: count only the previews this test opens
        before = HCNetSDK.getInstance().openPreviewChannels().size();
    }

    private List<Integer> previews() {
        List<Integer> all = HCNetSDK.getInstance().openPreviewChannels();
        // A copy, so an assertion compares a fixed snapshot rather than the SDK's list.
        return new ArrayList<Integer>(all.subList(before, all.size()));
    }

    private HouseVideoFragment openVideoTab() throws Exception {
        if (index == null) {
            // First visit: wait for the home tab's farm list, then for the hidden video tab's own
            // first device request, so later waits see only the request from the tab click.
            index = Robolectric.buildActivity(IndexActivity.class).setup().get();
            StatusInfoFragment home = (StatusInfoFragment) index.getSupportFragmentManager().findFragmentByTag("Home");
            waitFor(() -> home.getFarmList() != null && home.getFarmList().size() > 0);
            waitForDeviceList();
        }
        // Every visit, first or later, clicks the tab and waits for its device list dialogs again.
        index.findViewById(R.id.ll_bar_tab_collection).performClick();
        waitForDeviceList();
        return (HouseVideoFragment) index.getSupportFragmentManager().findFragmentByTag("Collection");
    }

    /**
     * A device list request shows a loading dialog until its reply is handled; the hidden tab's own first request
     * (farm -1) closes the newest one when it comes back, so wait until none is left.
     */
    private static void waitForDeviceList() throws Exception {
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    private static void click(ListView list, int row) {
        // The position is row + 1 because the refreshable list holds one view ahead of the adapter
        // rows; the row is also passed as the id.
        list.performItemClick(null, row + 1, row);
    }

    @Test
    public void videoTabListsDevicesAndPreviewsFirstChannelOnEveryVisit() throws Exception {
        // The second pass returns to an index already built, and it must preview channel 1 again;
        // a single entry shows the first visit's preview was stopped on leaving.
        for (int visit = 0; visit < 2; visit++) {
            HouseVideoFragment video = openVideoTab();
            assertEquals(2, video.deviceAdapter.getCount());
            assertEquals(16, video.channelAdapter.getCount());
            assertEquals("通道01", video.channelList.get(0).getString("sChanName"));
            assertEquals(Arrays.asList(1), previews());
            index.findViewById(R.id.ll_bar_tab_home).performClick();
        }
    }

    @Test
    public void pullingTheChannelListKeepsEveryChannel() throws Exception {
        HouseVideoFragment video = openVideoTab();
        PullToRefreshListView list = video.channelListView;
        long t = SystemClock.uptimeMillis();
        // A press at y 100, then a move and a release at y 700: a 600-pixel downward drag
        // delivered in one step with a single timestamp.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 700, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 700, 0)); // a pull-down at the top
        // The refresh must neither drop nor duplicate channels: still 16, ending with the last
        // one.
        assertEquals(16, video.channelAdapter.getCount());
        assertEquals("通道16", video.channelList.get(15).getString("sChanName"));
    }

    @Test
    public void refusedLoginAndFarmWithoutDeviceShowTheirMessages() throws Exception {
        // An empty password for recorder 1 makes its device login fail, so a toast appears and no
        // channel opens.
        StubServer.get().db().execSQL("UPDATE Farm_Video SET passWord = '' WHERE deviceId = 1");
        openVideoTab();
        assertEquals("登录监控设备失败，请检查登录信息是否正确或者网络是否通畅", ShadowToast.getTextOfLatestToast());
        assertTrue(previews().isEmpty());

        HouseVideoActivity page = Robolectric.buildActivity(HouseVideoActivity.class,
                new Intent().putExtra("farmId", 2)).setup().get();
        waitForDeviceList();
        ViewGroup area = page.findViewById(R.id.ll_surface_view_container);
        assertEquals("该养殖场下无监控信息", ((TextView) area.getChildAt(0)).getText().toString());
    }

    @Test
    public void channelDeviceAndGridChoicePreviewTheirChannels() throws Exception {
        // With recorder 2 on port 8004, the later steps expect it to report four channels instead
        // of the 16 seen at port 8000.
        StubServer.get().db().execSQL("UPDATE Farm_Video SET devicePort = 8004 WHERE deviceId = 2");
        HouseVideoFragment video = openVideoTab();
        // Row 2 is the third channel, so channel 3 alone replaces channel 1's preview.
        click(video.channelListView.getRefreshableView(), 2);
        assertEquals(Arrays.asList(3), previews());
        video.button2x2.performClick();
        // Each grid opens channels from 1 upward, one per cell: four for 2x2, nine for 3x3, and
        // 1x1 returns to channel 1 alone.
        assertEquals(Arrays.asList(1, 2, 3, 4), previews());
        video.button3x3.performClick();
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9), previews());
        video.button1x1.performClick();
        assertEquals(Arrays.asList(1), previews());

        // the second recorder has 4 channels: a 3x3 grid previews them in its first 4 cells, the rest stay empty
        click(video.deviceListView.getRefreshableView(), 1);
        assertEquals(4, video.channelAdapter.getCount());
        assertEquals(View.VISIBLE, video.getView().findViewById(R.id.ll_video_items_list).getVisibility());
        assertEquals(Arrays.asList(1), previews());
        video.button3x3.performClick();
        assertEquals(Arrays.asList(1, 2, 3, 4), previews());
        // Three row containers with three PlaySurfaceView cells each; cell c sits in row c / 3 and
        // column c % 3, e.g. cell 5 is row 1, column 2.
        assertEquals(3, video.surfaceContainer.getChildCount());
        for (int cell = 0; cell < 9; cell++) {
            ViewGroup row = (ViewGroup) video.surfaceContainer.getChildAt(cell / 3);
            // A non-negative realPlayHandle marks a playing cell; cells 4 to 8 have no channel and
            // must not be playing.
            assertEquals(cell < 4, ((PlaySurfaceView) row.getChildAt(cell % 3)).realPlayHandle >= 0);
        }
    }

    @Test
    public void leavingVideoTabStopsPreviews() throws Exception {
        HouseVideoFragment video = openVideoTab();
        video.button2x2.performClick();
        assertEquals(4, previews().size());
        // Switching to the personal tab must close all four previews and empty the surface
        // container.
        index.findViewById(R.id.ll_bar_tab_personal).performClick();
        assertTrue(previews().isEmpty());
        assertEquals(0, video.surfaceContainer.getChildCount());
    }

    @Test
    public void videoPageOfAFarmPreviewsItsFirstDevice() throws Exception {
        FarmFileActivity farm = Robolectric.buildActivity(FarmFileActivity.class,
                new Intent().putExtra("totleName", "东山养猪场").putExtra("farmId", 1)).setup().get();
        farm.findViewById(R.id.imageViewVideo).performClick();
        // Robolectric records the farm page's start of HouseVideoActivity without running it, so
        // the page is built from the captured intent.
        ActivityController<HouseVideoActivity> page = Robolectric.buildActivity(HouseVideoActivity.class,
                shadowOf(farm).getNextStartedActivity()).setup();
        // In this page the fragment is found by its container id, fl_house_video_holder, rather
        // than by a tag.
        HouseVideoFragment video = (HouseVideoFragment) page.get().getSupportFragmentManager()
                .findFragmentById(R.id.fl_house_video_holder);
        waitForDeviceList();
        assertEquals(2, video.deviceAdapter.getCount());
        assertEquals(16, video.channelAdapter.getCount());
        assertEquals(Arrays.asList(1), previews());
        page.pause().stop().destroy(); // leaving the page stops its preview
        assertTrue(previews().isEmpty());
    }
}
