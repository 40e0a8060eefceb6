/*
 * Runs each catalogue flow twice: first online against StubServer, then offline, after offline()
 * copies the server's data in as dmec.db and removes the active network. Most flows assert the
 * same observed strings in both passes. Private helpers read screens the way a user sees them:
 * texts walks a view tree, rows renders every adapter position, and find locates a view by its
 * exact text. pull and the raw touch sequences drive PullToRefreshListView, pagers and scrollers
 * as a finger would. loaded and started wait for a loading dialog to close or for an activity
 * start to be recorded.
 */
package com.zenritor.bigdata.android.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.ServerTest;
import com.zenritor.bigdata.android.app.activity.CodeClassTreeActivity;
import com.zenritor.bigdata.android.app.activity.IndexActivity;
import com.zenritor.bigdata.android.app.activity.LevelOneActivity;
import com.zenritor.bigdata.android.app.activity.LoginActivity;
import com.zenritor.bigdata.android.app.activity.MyCollectionActivity;
import com.zenritor.bigdata.android.app.activity.PDFViewActivity;
import com.zenritor.bigdata.android.app.activity.PicturePreviewActivity;
import com.zenritor.bigdata.android.app.activity.ProductCompareActivity;
import com.zenritor.bigdata.android.app.activity.ProductConditionActivity;
import com.zenritor.bigdata.android.app.activity.ProductDetailActivity;
import com.zenritor.bigdata.android.app.activity.ProductMultiCompareActivity;
import com.zenritor.bigdata.android.app.base.BaseActivity;
import com.zenritor.bigdata.android.app.fragment.MyCollectionFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.CatalogueApi;
import stubserver.StubServer;
import unnamed.TreeNode;

/** The catalogue screens, each online against the stand-in server and offline from the dmec.db it builds. */
public class CatalogueTest extends ServerTest {


    /**
     * Copies the file that CatalogueApi builds from the server into the folder where the app keeps
     * dmec.db, creating that folder first. It then sets the active network to null so the app
     * takes its offline path. Files.copy without REPLACE_EXISTING throws if dmec.db is already
     * there.
     */
    private static void offline() throws Exception {
        File db = new File("/data/data/com.zenritor.bigdata.android/databases/dmec.db");
        db.getParentFile().mkdirs();
        // The copy is made at this moment, so rows inserted on the server afterwards are not in
        // it.
        Files.copy(CatalogueApi.dmecDb(StubServer.get()).toPath(), db.toPath());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Sets the intent's component to type, then builds the activity with setup(), which
        // creates, starts, resumes and shows it. A null intent throws here, so callers pass new
        // Intent().
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static Intent started(Activity a) throws Exception {
        // peek polls without removing anything, and the intent is removed exactly once below.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void loaded(BaseActivity a) throws Exception {
        // Returns at once if the dialog never showed.
        waitFor(() -> !a.loadingDialog.isShowing());
    }

    private static String toast() {
        // Only the latest toast is read, so after two toasts a check sees the second.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts a view shows (a WebView by the data it loaded), in layout order. */
    private static List<String> texts(View v, List<String> out) {
        // A WebView is recorded by the data string it was last loaded with, not by its children.
        if (v instanceof WebView) {
            out.add(shadowOf((WebView) v).getLastLoadData().data);
        } else if (v instanceof ViewGroup) {
            // Recursion is depth-first, so texts come out in child order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    /**
     * Renders each adapter position fresh with a null convertView, so the header and footer
     * positions of a wrapped list count as rows too. Each row's texts are joined by single spaces;
     * for example, a parameter row becomes "额定功率 0.1W".
     */
    private static List<String> rows(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(String.join(" ", texts(row, new ArrayList<>())));
        }
        return out;
    }

    private static View find(View v, String text) {
        // contentEquals compares against the CharSequence itself, so spanned text matches as long
        // as its characters are equal.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // Depth-first: the first match wins, and null comes back when nothing in the tree matches.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Drags the list down at its top (refresh) or up at its end (next page) and lets go. */
    private static void pull(PullToRefreshListView ptr, boolean up) {
        ListView lv = ptr.getRefreshableView();
        // For a pull up, count − 2 is the last data row before the footer. For a pull down, row 1
        // is the first data row after the header.
        lv.setSelection(up ? lv.getCount() - 2 : 1);
        // Measuring and laying out at the current size applies the selection now rather than on a
        // later frame, so the list's end or top checks during the drag see the new position.
        lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
        lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
        if (!up) {
            // For a pull down, this also scrolls back by a full height so the list sits at its
            // very top.
            lv.scrollListBy(-lv.getHeight());
        }
        long t = SystemClock.uptimeMillis();
        // The drag is a 300 px move from y 400: up to y 100 for the next page, or down to y 700
        // for a refresh.
        float y = up ? -300 : 300;
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 400 + y, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 400 + y, 0));
    }

    /** Presses a dialog's positive button (its listener runs from the main looper). */
    private static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- 1. class grid and tree down to a class's product list

    private List<String> classesToList() throws Exception {
        // Records, in order: the grid names, the empty-class toast, the tree labels after one node
        // is expanded, the product-list header, the more button's class code, and the labels of a
        // search tree.
        List<String> seen = new ArrayList<>();
        LevelOneActivity levelOne = open(LevelOneActivity.class, new Intent());
        AdapterView<?> grid = levelOne.findViewById(R.id.gv_fragment_product);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        seen.add(String.join(",", rows(grid)));
        // Position 4 is a class with no products, so only a toast follows.
        grid.performItemClick(null, 4, 4);
        loaded(levelOne);
        seen.add(toast());
        grid.performItemClick(null, 0, 0);
        CodeClassTreeActivity tree = open(CodeClassTreeActivity.class, started(levelOne));
        ListView treeList = tree.findViewById(R.id.id_tree);
        // Clicking row 1 expands it, so labels also sees its children, 厚膜 and 薄膜.
        treeList.performItemClick(null, 1, 1);
        labels(treeList, seen);
        // Row 2 is then the first child of the expanded node, and clicking it opens its product
        // list.
        treeList.performItemClick(null, 2, 2);
        ProductConditionActivity list = open(ProductConditionActivity.class, started(tree));
        loaded(list);
        seen.add(((TextView) list.findViewById(R.id.tv_product_list_current_class)).getText() + " "
                + ((TextView) list.findViewById(R.id.tv_product_list_count)).getText());
        // Row 0 is rendered fresh to reach its more button, whose start intent must carry class
        // code 1001.
        treeList.getAdapter().getView(0, null, treeList).findViewById(R.id.id_treenode_more).performClick();
        seen.add(started(tree).getStringExtra("classCode"));
        ((EditText) levelOne.findViewById(R.id.et_product_search_input)).setText("1N4007");
        levelOne.findViewById(R.id.iv_product_search_ok).performClick();
        // A search for 1N4007 opens a second tree that holds only the branch leading to the match.
        return labels(open(CodeClassTreeActivity.class, started(levelOne)).findViewById(R.id.id_tree), seen);
    }

    private static List<String> labels(ListView tree, List<String> out) {
        // getCount follows the nodes shown at this moment, so the labels of collapsed children are
        // left out.
        for (int i = 0; i < tree.getCount(); i++) {
            out.add(((TreeNode) tree.getAdapter().getItem(i)).getLabel());
        }
        return out;
    }

    @Test
    public void classGridAndTreeLeadToProductList() throws Exception {
        List<String> expected = Arrays.asList("电阻器,电容器,电感器,二极管,三极管,集成电路,继电器,连接器", "该类别下没有产品",
                "电阻器(20)", "片式电阻器(12)", "厚膜片式电阻器(8)", "薄膜片式电阻器(4)", "线绕电阻器(4)", "电位器(4)",
                "当前分类：厚膜片式电阻器 共查找到8个产品", "1001", "二极管(1)", "整流二极管(1)");
        // The same expected list is checked twice, so the grid, the tree and the product list must
        // read alike from the server and from dmec.db.
        assertEquals(expected, classesToList());
        offline();
        assertEquals(expected, classesToList());
    }

    // ---- 2. product list: sort, paging, refresh and filters

    private List<String> filterList() throws Exception {
        List<String> seen = new ArrayList<>();
        // Opens the 电阻器 list (class 1001) as a filterable list, with empty company and search
        // extras.
        ProductConditionActivity a = open(ProductConditionActivity.class, new Intent().putExtra("classCode", "1001")
                .putExtra("className", "电阻器").putExtra("companyId", "").putExtra("searchKey", "").putExtra("isFilter", true));
        TextView count = a.findViewById(R.id.tv_product_list_count);
        PullToRefreshListView ptr = a.findViewById(R.id.lv_product_list);
        ListView list = ptr.getRefreshableView();
        loaded(a);
        a.findViewById(R.id.ll_product_sort_company).performClick();
        loaded(a);
        // getCount() − 2 leaves out the header and the footer: 15 rows are shown of the 20 found,
        // so the first page holds 15.
        seen.add(count.getText() + " " + (list.getCount() - 2) + " " + ((JSONObject) list.getItemAtPosition(1)).getString("companyName"));
        // Pulling up at the end loads the next page, giving all 20 rows. Row 20 is then the last
        // product in company order.
        pull(ptr, true);
        waitFor(() -> list.getCount() - 2 == 20);
        seen.add(((JSONObject) list.getItemAtPosition(20)).getString("companyName"));
        // Pulling down refreshes the list, and it falls back to the first page of 15.
        pull(ptr, false);
        waitFor(() -> list.getCount() - 2 == 15);
        a.findViewById(R.id.ll_product_condition_param).performClick();
        View drawer = a.findViewById(R.id.ll_product_condition_param_content);
        // Picking these three parameter options in the drawer narrows the class to one product.
        for (String option : new String[] {"100Ω", "100000Ω", "1W"}) {
            find(drawer, option).performClick();
        }
        a.findViewById(R.id.btn_product_condition_param_ok).performClick();
        loaded(a);
        seen.add(count.getText() + " " + ((JSONObject) list.getItemAtPosition(1)).getString("name"));
        a.findViewById(R.id.ll_product_condition_param).performClick();
        // Reset clears the parameter choices, and the count returns to 20.
        a.findViewById(R.id.btn_product_condition_param_reset).performClick();
        loaded(a);
        seen.add(count.getText().toString());
        // Each entry pairs a panel's view-id name with the option to pick in it. The counts
        // expected after the three are 10, 5 and 3.
        String[][] panels = {{"ll_product_condition_company", "深圳南方精密电阻器厂"}, {"ll_product_condition_quality", "普军级(G)"},
                {"ll_product_condition_package", "AXIAL"}};
        for (String[] panel : panels) {
            // getIdentifier turns the view-id name from the table into a resource id.
            a.findViewById(a.getResources().getIdentifier(panel[0], "id", a.getPackageName())).performClick();
            find(a.findViewById(R.id.ll_product_condition_panel), panel[1]).performClick();
            a.findViewById(R.id.btn_product_condition_ok).performClick();
            loaded(a);
            seen.add(count.getText().toString());
        }
        list.performItemClick(null, 1, 1);
        // The detail intent must carry the compId of the clicked row.
        assertEquals(((JSONObject) list.getItemAtPosition(1)).getInt("compId"), started(a).getIntExtra("compId", 0));
        return seen;
    }

    @Test
    public void productListSortsPagesAndFilters() throws Exception {
        List<String> expected = Arrays.asList("共查找到20个产品 15 北京北方微电子股份有限公司", "苏州星河电容器有限公司",
                "共查找到1个产品 线绕电位器", "共查找到20个产品", "共查找到10个产品", "共查找到5个产品", "共查找到3个产品");
        assertEquals(expected, filterList());
        offline();
        assertEquals(expected, filterList());
    }

    /**
     * Each call clicks the type sort header again, which flips the order. The second page is then
     * pulled in, and the 20 typeDescription values are returned in list order.
     */
    private static List<String> typeSorted(ProductConditionActivity a) throws Exception {
        a.findViewById(R.id.ll_product_sort_type).performClick();
        loaded(a);
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.lv_product_list)).getRefreshableView();
        pull(a.findViewById(R.id.lv_product_list), true);
        waitFor(() -> list.getCount() - 2 == 20);
        List<String> types = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            types.add(((JSONObject) list.getItemAtPosition(i)).getString("typeDescription"));
        }
        return types;
    }

    private static List<String> ascendingAndDescending() throws Exception {
        ProductConditionActivity a = open(ProductConditionActivity.class, new Intent().putExtra("classCode", "1001")
                .putExtra("className", "电阻器").putExtra("companyId", "").putExtra("searchKey", "").putExtra("isFilter", true));
        loaded(a);
        List<String> ascending = typeSorted(a);
        // Reversed in place, so ascending now holds the descending order expected from the second
        // click.
        Collections.reverse(ascending);
        assertEquals(ascending, typeSorted(a));
        return ascending;
    }

    @Test
    public void typeSortDescendingReversesAscending() throws Exception {
        List<String> descending = ascendingAndDescending();
        offline();
        assertEquals(descending, ascendingAndDescending());
    }

    // ---- 3. product detail

    private static ProductDetailActivity detail(int compId) throws Exception {
        // source productList and compId are the extras passed as if the product had been opened
        // from a product list.
        ProductDetailActivity d = open(ProductDetailActivity.class, new Intent().putExtra("source", "productList").putExtra("compId", compId));
        loaded(d);
        return d;
    }

    private static List<String> detailTexts(ProductDetailActivity d) {
        // The main container, then the parameter rows, then the environment container, so indexes
        // 0 and 1 are the first label and its value.
        List<String> shown = texts(d.findViewById(R.id.ll_product_detail_container), new ArrayList<>());
        shown.addAll(rows((ListView) d.findViewById(R.id.lv_param_list)));
        return texts(d.findViewById(R.id.ll_product_detail_container_envi_para), shown);
    }

    @Test
    public void productDetailShowsDataImagesAndAddsToCollectionAndCart() throws Exception {
        ProductDetailActivity d = detail(2);
        List<String> shown = detailTexts(d);
        String all = String.join("|", shown);
        for (String value : new String[] {"厚膜片式固定电阻器", "RC0603 1/10W", "GJB 1432B/1", "0603:1.6×0.8×0.45", "额定功率", "0.1W", "-55℃~+155℃"}) {
            assertTrue(value, all.contains(value));
        }
        List<String> previews = new ArrayList<>();
        // For each tab (photo, outline drawing, ordering data) the pager idles 100 ms so its first
        // page exists, that page is tapped, and the preview title and image path are recorded.
        for (int tab : new int[] {R.id.tv_product_photo, R.id.tv_product_shape_chart, R.id.tv_product_order_pdf}) {
            d.findViewById(tab).performClick();
            ViewGroup pager = d.findViewById(R.id.vp_product_detail_pic);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            long t = SystemClock.uptimeMillis();
            // A down and an up at the same time and point count as a tap for the page's click
            // handling.
            pager.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            pager.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
            Intent preview = started(d);
            previews.add(preview.getStringExtra("title") + ":" + preview.getStringExtra("imgPath"));
            assertEquals(preview.getStringExtra("title"), ((TextView) open(PicturePreviewActivity.class, preview).findViewById(R.id.tv_bar_title)).getText());
        }
        assertEquals(Arrays.asList("产品照片:product/chip_resistor.png", "外形图:product/shape_0603.png", "订货资料:order/order_c001.png"), previews);

        d.findViewById(R.id.tv_product_add_compare).performClick();
        assertEquals("已加入对比栏", toast());
        assertEquals(Arrays.asList("厚膜片式固定电阻器"), cart(openCart(d)));

        d.findViewById(R.id.tv_product_add_collection).performClick();
        // Without a login, collecting only toasts and starts the login screen, whose result is
        // handed back below.
        assertEquals("请先登录再收藏", toast());
        Intent toLogin = started(d);
        LoginActivity login = open(LoginActivity.class, toLogin);
        ((EditText) login.findViewById(R.id.et_login_username_input)).setText("test");
        ((EditText) login.findViewById(R.id.et_login_password_input)).setText("123456");
        login.findViewById(R.id.btn_login_login).performClick();
        waitFor(login::isFinishing);
        shadowOf(d).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertEquals("登录成功，请再次点击收藏", toast());
        // The second click collects the product, and the third finds it already collected.
        d.findViewById(R.id.tv_product_add_collection).performClick();
        waitFor(() -> "收藏成功".equals(toast()));
        d.findViewById(R.id.tv_product_add_collection).performClick();
        waitFor(() -> "该产品已在收藏目录中".equals(toast()));

        offline();
        // The offline database must yield exactly the texts shown online.
        assertEquals(shown, detailTexts(detail(2)));
    }

    private static Dialog openCart(ProductDetailActivity d) {
        // The dialog returned is the latest one shown, which is the cart that this click opens.
        d.findViewById(R.id.rl_product_detail_compare_cart).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** The names in the compare-cart dialog. */
    private static List<String> cart(Dialog cart) {
        return rows(list(cart.getWindow().getDecorView()));
    }

    private static ListView list(View v) {
        // Children are searched before v itself is tested, so the deepest first ListView is
        // returned.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = list(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return v instanceof ListView ? (ListView) v : null;
    }

    @Test
    public void emptyParameterListStillShowsTheDetail() throws Exception {
        // Product 29 has no parameter rows. Online, the detail screen must still show the name
        // label and its HTML value.
        String product = "insert into Main_Info (CompID, Name, Type, CompanyID, ClassCode, DataSheetPath) values (29, '硅NPN晶体管', '3DG130', 'C002', '1005', '')";
        StubServer.get().db().execSQL(product);
        assertEquals(Arrays.asList("产品名称", "<p style=\"word-break:break-all;\"><font size=\"1\">硅NPN晶体管</font></p>"),
                detailTexts(detail(29)).subList(0, 2));
        offline();
        // The offline copy predates this insert, so the row is added to dmec.db too. Flags 0 opens
        // the file read-write, and try-with-resources closes it before the app reads it.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/data/com.zenritor.bigdata.android/databases/dmec.db", null, 0)) {
            db.execSQL(product);
        }
        // The offline detail has zero parameter rows, and detail() returning shows that its
        // loading dialog closed.
        assertEquals(0, ((ListView) detail(29).findViewById(R.id.lv_param_list)).getCount());
    }

    // ---- 4. compare cart and comparison

    private static ProductDetailActivity addToCart(int compId) throws Exception {
        ProductDetailActivity d = detail(compId);
        d.findViewById(R.id.tv_product_add_compare).performClick();
        return d;
    }

    private static void deleteFromCart(Dialog cart, String name) {
        ListView list = list(cart.getWindow().getDecorView());
        // The row index comes from the cart's displayed names, and that row is rendered fresh to
        // reach its delete button.
        View row = list.getAdapter().getView(rows(list).indexOf(name), null, list);
        row.findViewById(R.id.tv_item_collection_cart_product_delete).performClick();
        // The latest dialog is the delete confirmation that this click opened.
        confirm(ShadowDialog.getLatestDialog());
    }

    private static List<String> compared(ProductMultiCompareActivity c) throws Exception {
        loaded(c);
        // The fixed left column's rows come first, then the scrollable right part's rows.
        List<String> shown = rows((ListView) c.findViewById(R.id.lv_compare_list_product_info_before));
        shown.addAll(rows((ListView) c.findViewById(R.id.lv_compare_list_product_info_after)));
        return shown;
    }

    @Test
    public void compareCartOpensTheComparisonWhoseColumnsScrollTogether() throws Exception {
        addToCart(1);
        addToCart(5);
        ProductDetailActivity d = addToCart(8);
        Dialog cart = openCart(d);
        assertEquals(Arrays.asList("厚膜片式固定电阻器", "高可靠厚膜片式电阻器", "片式电阻器"), cart(cart));
        confirm(cart);
        Intent toCompare = started(d);
        // compIds lists the cart in the order products were added, separated by commas.
        assertEquals("1,5,8", toCompare.getStringExtra("compIds"));
        ProductMultiCompareActivity c = open(ProductMultiCompareActivity.class, toCompare);
        List<String> shown = compared(c);
        assertEquals("产品名称 厚膜片式固定电阻器 高可靠厚膜片式电阻器 片式电阻器", shown.get(0));
        assertTrue(shown.toString(), shown.contains("是否贯标线上生产 是 是 否"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View data = c.findViewById(R.id.sv_compare_list_data);
        long t = SystemClock.uptimeMillis();
        // A touch down on the data scroller, followed by scrollTo(100, 0), a second of idling and
        // a full draw into a 480×800 bitmap, gives the linked header and row scrollers time to
        // follow. Both must then sit at x 100.
        data.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        data.scrollTo(100, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        c.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        ListView after = c.findViewById(R.id.lv_compare_list_product_info_after);
        assertEquals(100, c.findViewById(R.id.sv_compare_list_header).getScrollX());
        assertEquals(100, after.getChildAt(0).findViewById(R.id.sv_compare_item_product_info).getScrollX());

        // The second product's datasheet icon opens the PDF viewer with its path and title.
        c.findViewById(R.id.iv_compare_list_product_data_two).performClick();
        Intent pdf = started(c);
        assertEquals(PDFViewActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("doc/datasheet_resistor.pdf 数据手册", pdf.getStringExtra("articlePath") + " " + pdf.getStringExtra("title"));

        // Deleting the first product leaves 5,8 for the next comparison.
        deleteFromCart(cart = openCart(d), "厚膜片式固定电阻器");
        assertEquals(Arrays.asList("高可靠厚膜片式电阻器", "片式电阻器"), cart(cart));
        confirm(cart);
        assertEquals("5,8", started(d).getStringExtra("compIds"));

        offline();
        // Reuses the first start intent with compIds 1,5,8, now read from the offline database.
        assertEquals(shown, compared(open(ProductMultiCompareActivity.class, toCompare)));
    }

    private static List<String> toleranceRows() throws Exception {
        List<String> rows = new ArrayList<>();
        // Compares products 1, 2 and 3, and keeps only the tolerance rows.
        for (String row : compared(open(ProductMultiCompareActivity.class, new Intent().putExtra("compIds", "1,2,3")))) {
            if (row.startsWith("阻值允差")) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void repeatedParameterIsOneRowWithEveryValue() throws Exception {
        // Product 1's two tolerance entries share one row, joined by ';'.
        assertEquals(Arrays.asList("阻值允差 ±1%;±5% ±1% ±1%"), toleranceRows());
        offline();
        assertEquals(Arrays.asList("阻值允差 ±1%;±5% ±1% ±1%"), toleranceRows());
    }

    @Test
    public void cartKeepsItsOrderWhenAnAddFollowsADelete() throws Exception {
        addToCart(1);
        addToCart(5);
        // The cart holds 1 and 5. Removing 1 and then adding 8 makes it 5, 8, so deleting 5 must
        // leave exactly 8.
        ProductDetailActivity d = detail(8);
        Dialog cart = openCart(d);
        deleteFromCart(cart, "厚膜片式固定电阻器");
        d.findViewById(R.id.tv_product_add_compare).performClick();
        deleteFromCart(cart, "高可靠厚膜片式电阻器");
        assertEquals(Arrays.asList("片式电阻器"), cart(cart));
        // A new detail screen shows the same cart, so the cart outlives the activity that filled
        // it.
        assertEquals(Arrays.asList("片式电阻器"), cart(openCart(detail(1))));
    }

    @Test
    public void cartRules() throws Exception {
        ProductDetailActivity d = addToCart(1);
        // A single product cannot be compared, so confirming only toasts.
        confirm(openCart(d));
        assertEquals("至少选择两个产品才能对比", toast());
        d.findViewById(R.id.tv_product_add_compare).performClick();
        assertEquals("该产品已在对比栏中", toast());
        // Product 21 belongs to another class, so it is refused.
        addToCart(21);
        assertEquals("只能对比同一类别的产品", toast());
        addToCart(2);
        addToCart(3);
        addToCart(4);
        // After 1 to 4, a fifth product finds the cart full.
        addToCart(5);
        assertEquals("对比栏已满，最多对比四个产品", toast());
    }

    // ---- 5. my collection

    @Test
    public void collectionListsOpensAndDeletes() throws Exception {
        // Marks user 1 as logged in before the screen opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putBoolean("login", true).putInt("userId", 1).commit();
        MyCollectionActivity a = open(MyCollectionActivity.class, new Intent());
        loaded(a);
        TextView count = a.findViewById(R.id.tv_collection_count);
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.lv_collection_list)).getRefreshableView();
        assertEquals("共收藏了3个产品", count.getText().toString());
        assertEquals("硅整流二极管 型号规格：1N4007 1A 1000V 供应商：北京北方微电子股份有限公司", rows(list).get(1));
        list.performItemClick(null, 1, 1);
        Intent toDetail = started(a);
        // Row 1 must open the detail with source collection and compId 26.
        assertEquals("collection 26", toDetail.getStringExtra("source") + " " + toDetail.getIntExtra("compId", 0));
        list.getAdapter().getView(1, null, list).findViewById(R.id.iv_item_collection_product_delete).performClick();
        confirm(ShadowDialog.getLatestDialog());
        loaded(a);
        assertEquals("删除成功", toast());
        assertEquals("共收藏了2个产品", count.getText().toString());
        // Two rows are left once the header and footer are taken off, and the server table agrees.
        assertEquals(2, list.getCount() - 2);
        assertEquals(2, StubServer.get().rows("select * from App_UserCollect where userId=1").length());
    }

    // ---- 6. two-product compare

    private static List<String> compareTwo(String compId1, String compId2) throws Exception {
        ProductCompareActivity c = open(ProductCompareActivity.class, new Intent().putExtra("compId1", compId1).putExtra("compId2", compId2));
        ListView params = c.findViewById(R.id.lv_param_list);
        // The adapter is set only once the comparison has answered.
        waitFor(() -> params.getAdapter() != null);
        return rows(params);
    }

    @Test
    public void twoProductCompareFindsEachValueByParameterName() throws Exception {
        // With 21 second, each row carries one value. With 6 first, rows follow product 6's
        // parameters and pair product 1's value by name, so ±1% meets ±1%;±5%, and 温度系数, which
        // only product 1 has, comes last with a single value.
        assertEquals(Arrays.asList("标称阻值 1~10000000Ω", "额定功率 0.063W", "阻值允差 ±1%;±5%", "温度系数 ±200ppm/℃", "最高工作电压 50V"),
                compareTwo("1", "21"));
        assertEquals(Arrays.asList("标称阻值 10~1000000Ω 1~10000000Ω", "额定功率 0.125W 0.063W", "阻值允差 ±1% ±1%;±5%",
                "最高工作电压 150V 50V", "温度系数 ±200ppm/℃"), compareTwo("6", "1"));
    }

    // ---- 7. offline with no database

    @Test
    public void offlineWithoutDatabaseClosesTheLoadingDialog() throws Exception {
        // With no network and no dmec.db, every screen must close its loading dialog and show the
        // no-database tip.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ProductConditionActivity list = open(ProductConditionActivity.class, new Intent().putExtra("classCode", "1001")
                .putExtra("className", "电阻器").putExtra("isFilter", true));
        assertFalse(list.loadingDialog.isShowing());
        list.findViewById(R.id.ll_product_sort_company).performClick();
        for (BaseActivity a : Arrays.asList(list, open(ProductDetailActivity.class, new Intent().putExtra("source", "productList").putExtra("compId", 1)),
                open(ProductMultiCompareActivity.class, new Intent().putExtra("compIds", "1,5")))) {
            assertFalse(a.getLocalClassName(), a.loadingDialog.isShowing());
        }
        assertEquals(list.getString(R.string.string_tip_no_database), toast());
        // Four toasts are expected across the list open, the sort click, the detail and the
        // comparison.
        assertEquals(4, ShadowToast.shownToastCount());
    }

    /** The collection's list after a pull down whose reply stalls past the app's 15 s read time-out. */
    private static ListView pullDownTimingOut(PullToRefreshListView ptr) throws Exception {
        // The collection search now answers not-found only after 16 s, later than the client's
        // time-out.
        StubServer.get().route("appUserCollect_search", r -> {
            Thread.sleep(16000);
            return StubServer.Reply.notFound();
        });
        // up set to false means a pull down, which is a refresh.
        pull(ptr, false);
        ListView lv = ptr.getRefreshableView();
        // the next frame: the emptied list shows its header and then its footer, no old row
        lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
        lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
        // After the list is emptied, child 1 on screen is the footer, the last adapter position.
        // assertSame holds because the wrapped adapter hands back header and footer views as they
        // are.
        assertSame(lv.getAdapter().getView(lv.getCount() - 1, null, lv), lv.getChildAt(1));
        // The first child of the header at position 0 is the refresh label.
        View label = ((ViewGroup) lv.getAdapter().getView(0, null, lv)).getChildAt(0);
        assertEquals(View.VISIBLE, label.getVisibility());
        // The read time-out runs on real time, so the test thread sleeps it out.
        Thread.sleep(15000);
        waitFor(() -> label.getVisibility() == View.GONE);
        return lv;
    }

    @Test
    public void collectionPullDownEmptiesTheListAndATimeOutEndsIt() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putBoolean("login", true).putInt("userId", 1).commit();
        MyCollectionActivity a = open(MyCollectionActivity.class, new Intent());
        loaded(a);
        pullDownTimingOut(a.findViewById(R.id.lv_collection_list));
        assertEquals(a.getString(R.string.string_tip_server_time_out), toast());
    }

    @Test
    public void collectionFragmentPullDownEmptiesTheListAndATimeOutEndsIt() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putBoolean("login", true).putInt("userId", 1).commit();
        IndexActivity index = open(IndexActivity.class, new Intent());
        MyCollectionFragment f = new MyCollectionFragment();
        // The fragment is added hidden and then shown in a second commit, so it goes through being
        // shown after it is attached.
        index.getSupportFragmentManager().beginTransaction().add(R.id.fl_page_index_holder, f).hide(f).commitNow();
        index.getSupportFragmentManager().beginTransaction().show(f).commitNow();
        PullToRefreshListView ptr = f.getView().findViewById(R.id.lv_collection_list);
        // 5 is the three collected products plus the header and the footer.
        waitFor(() -> ptr.getRefreshableView().getCount() == 5);
        pullDownTimingOut(ptr);
    }

    @Test
    public void collectionOfflineTipsAndClosesTheLoadingDialog() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putBoolean("login", true).putInt("userId", 1).commit();
        MyCollectionActivity a = open(MyCollectionActivity.class, new Intent());
        loaded(a);
        // Going offline after the first load makes the delete below meet the no-network case.
        offline();
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.lv_collection_list)).getRefreshableView();
        list.getAdapter().getView(1, null, list).findViewById(R.id.iv_item_collection_product_delete).performClick();
        confirm(ShadowDialog.getLatestDialog());
        assertFalse(a.loadingDialog.isShowing());
        assertEquals(a.getString(R.string.string_tip_no_network), toast());
        // A collection screen opened offline must not leave its loading dialog showing either.
        assertFalse(open(MyCollectionActivity.class, new Intent()).loadingDialog.isShowing());
    }
}
