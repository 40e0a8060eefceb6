package com.zenritor.bigdata.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.ServerTest;
import com.zenritor.bigdata.android.app.activity.IndexActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class IndexTest extends ServerTest {

    static IndexActivity index() throws Exception {
        return index("test", "123456");
    }

    static IndexActivity index(String name, String password) throws Exception {
        return Robolectric.buildActivity(IndexActivity.class, LoginTest.login(name, password, false)).setup().get();
    }

    /** Robolectric draws no frames: advance the clock and draw, so the side menu's slide runs. */
    static boolean frame(Activity a) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View root = a.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    static boolean menuOpen(IndexActivity index) {
        return frame(index) && index.getSideMenu().isDrawerOpen(GravityCompat.START);
    }

    static boolean menuClosed(IndexActivity index) {
        return frame(index) && !index.getSideMenu().isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void tabsSwitchAndHighlight() throws Exception {
        IndexActivity index = index();
        int[] tabs = {R.id.ll_bar_tab_home, R.id.ll_bar_tab_product, R.id.ll_bar_tab_company, R.id.ll_bar_tab_collection, R.id.ll_bar_tab_personal};
        int[] icons = {R.id.iv_bar_tab_home, R.id.iv_bar_tab_product, R.id.iv_bar_tab_company, R.id.iv_bar_tab_collection, R.id.iv_bar_tab_personal};
        int[] labels = {R.id.tv_bar_tab_home, R.id.tv_bar_tab_product, R.id.tv_bar_tab_company, R.id.tv_bar_tab_collection, R.id.tv_bar_tab_personal};
        String[] tags = {"Home", "Product", "Company", "Collection", "Personal"};
        int[] on = {R.drawable.ic_tab_index_click, R.drawable.ic_tab_map_click, R.drawable.ic_tab_company_click, R.drawable.ic_tab_collection_click, R.drawable.ic_tab_personal_click};
        int green = index.getResources().getColor(R.color.wens_green);
        for (int t = tabs.length - 1; t >= 0; t--) {
            index.findViewById(tabs[t]).performClick();
            waitFor(() -> true);
            for (int i = 0; i < tabs.length; i++) {
                Fragment f = index.getSupportFragmentManager().findFragmentByTag(tags[i]);
                assertEquals(tags[i], i != t, f.isHidden());
                int res = shadowOf(((ImageView) index.findViewById(icons[i])).getDrawable()).getCreatedFromResId();
                assertEquals(tags[i], i == t, res == on[i]);
                assertEquals(tags[i], i == t, ((TextView) index.findViewById(labels[i])).getCurrentTextColor() == green);
            }
        }
    }

    @Test
    public void navIconsToggleSideMenuAndBackTwiceExits() throws Exception {
        IndexActivity index = index();
        String[] tags = {"Home", "Product", "Company", "Personal"};
        int[] tabs = {R.id.ll_bar_tab_home, R.id.ll_bar_tab_product, R.id.ll_bar_tab_company, R.id.ll_bar_tab_personal};
        int[] navs = {R.id.iv_fragment_home_bar_nav, R.id.iv_fragment_home_bar_nav, R.id.iv_fragment_home_bar_nav, R.id.iv_nav};
        for (int i = 0; i < tags.length; i++) {
            Fragment f = index.getSupportFragmentManager().findFragmentByTag(tags[i]);
            index.findViewById(tabs[i]).performClick();
            f.getView().findViewById(navs[i]).performClick();
            waitFor(() -> menuOpen(index));
            f.getView().findViewById(navs[i]).performClick();
            waitFor(() -> menuClosed(index));
        }
        index.onBackPressed();
        assertEquals(index.getString(R.string.string_tip_twice_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(index.isFinishing());
        index.onBackPressed();
        assertTrue(index.isFinishing());
    }
}
