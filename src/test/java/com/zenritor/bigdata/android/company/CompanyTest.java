/*
 * Drives the company list and detail, technical-document list, PDF viewer and news screens under
 * Robolectric against the stub server. Shared scenario methods hold the assertions, and their
 * online and offline @Test pairs differ only in whether offline runs first, which copies the stub
 * server's database to the app's local database path and clears the network. Screens show a
 * finished load by filling their count or title text, so act clears the count, runs the action and
 * waits for new text. The last group stalls or replaces stub routes to check time-outs, missing
 * fields and loading dialogs with no local database.
 */
package com.zenritor.bigdata.android.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.ServerTest;
import com.zenritor.bigdata.android.app.activity.CodeClassTreeActivity;
import com.zenritor.bigdata.android.app.activity.CompanyConditionActivity;
import com.zenritor.bigdata.android.app.activity.CompanyDetailActivity;
import com.zenritor.bigdata.android.app.activity.IndexActivity;
import com.zenritor.bigdata.android.app.activity.NewsDetailActivity;
import com.zenritor.bigdata.android.app.activity.NewsListActivity;
import com.zenritor.bigdata.android.app.activity.PDFViewActivity;
import com.zenritor.bigdata.android.app.activity.PicturePreviewActivity;
import com.zenritor.bigdata.android.app.activity.TechnologyConditionActivity;
import com.zenritor.bigdata.android.app.fragment.CompanyConditionFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.CatalogueApi;
import stubserver.StubServer;
import unnamed.DiskCache;

/** Companies, company detail, technical documents and news, online and offline. */
public class CompanyTest extends ServerTest {


    private static void localDb() throws Exception {
        // Places the copy under the app's own databases directory, the path that this package's
        // SQLite databases use.
        File db = new File("/data/data/com.zenritor.bigdata.android/databases/dmec.db");
        db.getParentFile().mkdirs();
        // Files.copy is given no REPLACE_EXISTING option, so it throws if the file already exists;
        // each test may therefore call localDb, directly or through offline, at most once.
        Files.copy(CatalogueApi.dmecDb(StubServer.get()).toPath(), db.toPath());
    }

    private static void offline() throws Exception {
        // The database is in place before the network goes, so a screen opened afterwards already
        // has local data to read.
        localDb();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** Runs the action and waits until the screen's count text is set again (onDataLoaded sets it on every load). */
    private static void act(TextView count, Runnable action) throws Exception {
        // Clearing first stops the wait below from passing at once on the previous load's text.
        count.setText("");
        action.run();
        waitFor(() -> count.length() > 0);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Walks the tree depth first, parent before children, collecting every TextView, including
     * subclasses such as CheckBox and EditText.
     */
    private static List<TextView> textViews(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) textViews(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static View byText(View v, String text) {
        // Returns the first match in that walk, or null when none matches, in which case the
        // caller's performClick throws.
        for (TextView t : textViews(v, new ArrayList<>())) if (text.equals(t.getText().toString())) return t;
        return null;
    }

    private static ListView list(Activity a, int id) {
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** Rows shown, without the pull-to-refresh header and footer. */
    private static int rows(ListView lv) {
        // For example, 17 adapter entries mean 15 data rows.
        return lv.getAdapter().getCount() - 2;
    }

    private static String row(ListView lv, int i, String key) {
        // i + 1 skips the header row; each data item is a JSONObject, and optString yields an
        // empty string when the key is absent.
        return ((JSONObject) lv.getAdapter().getItem(i + 1)).optString(key);
    }

    private static void swipe(View v, float x0, float y0, float x1, float y1) {
        // The down, move and up carry event times 0, 10 and 20 ms with down time 0, so the list
        // reads one continuous drag from the first to the second point.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Scrolls to the list's end and pulls up there. */
    private static void pullUp(Activity a, int id) {
        PullToRefreshListView p = a.findViewById(id);
        // Scrolls in 50 px steps, at most 100 steps (5,000 px), then drags 200 px upward at the
        // end to trigger the pull-up load.
        for (int i = 0; i < 100 && p.getRefreshableView().canScrollVertically(1); i++) p.getRefreshableView().scrollListBy(50);
        swipe(p, 10, 300, 10, 100);
    }

    private static Intent started(Activity a) throws Exception {
        // peek leaves the intent in place while waiting; get then removes it, so the next call
        // sees the next activity started.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    // ---- companies

    private static void companyList() throws Exception {
        CompanyConditionActivity a = Robolectric.buildActivity(CompanyConditionActivity.class).setup().get();
        TextView count = a.findViewById(R.id.tv_company_count);
        ListView lv = list(a, R.id.lv_company_list);
        View panel = a.findViewById(R.id.ll_company_condition_panel);
        waitFor(() -> count.length() > 0);
        // The unfiltered list finds four companies.
        assertEquals("共查找到4个厂家", count.getText().toString());
        // Pulling up at the end finishes a load yet still leaves four rows, so no further page
        // exists.
        act(count, () -> pullUp(a, R.id.lv_company_list));
        assertEquals(4, rows(lv));
        click(a, R.id.ll_company_condition_local);
        // Checks the location option by its visible label and confirms it, narrowing the list to
        // one company.
        act(count, () -> { byText(panel, "北京").performClick(); click(a, R.id.btn_company_condition_ok); });
        assertEquals("共查找到1个厂家", count.getText().toString());
        assertEquals("北京北方微电子股份有限公司", row(lv, 0, "item"));
        click(a, R.id.ll_company_condition_local);
        // Reset in the reopened location panel restores all four companies.
        act(count, () -> click(a, R.id.btn_company_condition_reset));
        assertEquals(4, rows(lv));
        click(a, R.id.ll_company_condition_space);
        click(a, R.id.ll_company_condition_category);
        act(count, () -> { byText(panel, "电容器").performClick(); click(a, R.id.btn_company_condition_ok); });
        assertEquals("共查找到2个厂家", count.getText().toString());
        // Each click on the name sort reverses the order, so two clicks bring a different company
        // to the top.
        act(count, () -> click(a, R.id.ll_company_sort_name));
        assertEquals("江苏华东电子元件有限公司", row(lv, 0, "item"));
        act(count, () -> click(a, R.id.ll_company_sort_name));
        assertEquals("苏州星河电容器有限公司", row(lv, 0, "item"));
        // The search runs on the two capacitor companies left by the category filter and leaves
        // one.
        act(count, () -> { ((EditText) a.findViewById(R.id.et_company_search_input)).setText("华东"); click(a, R.id.iv_company_search_ok); });
        assertEquals(1, rows(lv));
        // Position 1 is the first data row, after the header; its click starts the detail screen
        // with the company's code.
        lv.performItemClick(null, 1, 1);
        assertEquals("C001", started(a).getStringExtra("code"));
    }

    @Test
    public void companiesSearchFilterSortAndPageOnline() throws Exception {
        companyList();
    }

    @Test
    public void companiesSearchFilterSortAndPageOffline() throws Exception {
        offline();
        companyList();
    }

    private static CompanyDetailActivity companyDetail(String code) throws Exception {
        CompanyDetailActivity d = Robolectric.buildActivity(CompanyDetailActivity.class,
                new Intent().putExtra("code", code)).setup().get();
        waitFor(() -> text(d, R.id.tv_company_name).length() > 0);
        assertEquals("江苏华东电子元件有限公司", text(d, R.id.tv_company_name));
        assertEquals("南京市江宁区科学园88号", text(d, R.id.tv_company_location));
        assertEquals("片式电阻器生产线\n多层瓷介电容器生产线", text(d, R.id.tv_company_prd_line));
        List<String> contacts = new ArrayList<>();
        // Collects every text under the contacts container; containsAll ignores order and extra
        // texts such as the section headings.
        for (TextView t : textViews(d.findViewById(R.id.ll_company_mans), new ArrayList<>())) contacts.add(t.getText().toString());
        assertTrue(contacts.containsAll(Arrays.asList("总经理", "销售负责人", "技术支持",
                "陈静\n025-52100011\n13900000102\nchenjing@hdec.example.com", "刘洋\n025-52100012\n13900000103")));
        assertEquals(View.VISIBLE, d.findViewById(R.id.iv_company_quality_certiticate).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.iv_company_sec_quality).getVisibility());
        click(d, R.id.iv_company_quality_certiticate);
        assertEquals("company/质量认证证书_c001.png", started(d).getStringExtra("imgPath"));
        click(d, R.id.tv_company_look_products);
        Intent tree = started(d);
        assertEquals(CodeClassTreeActivity.class.getName(), tree.getComponent().getClassName());
        assertEquals("C001", tree.getStringExtra("companyId"));
        // The product tree receives its data as a JSON array string that must hold at least one
        // entry.
        assertTrue(new JSONArray(tree.getStringExtra("data")).length() > 0);
        return d;
    }

    @Test
    public void companyDetailOnline() throws Exception {
        CompanyDetailActivity d = companyDetail("C001");
        click(d, R.id.iv_company_image);
        Intent brand = started(d);
        assertEquals("company/brand_c001.png", brand.getStringExtra("imgPath"));
        PicturePreviewActivity p = Robolectric.buildActivity(PicturePreviewActivity.class, brand).setup().get();
        ImageView picture = p.findViewById(R.id.iv_picture_preview);
        // The preview screen, built from the intent the brand image started, finishes when its
        // image view holds a drawable.
        waitFor(() -> picture.getDrawable() != null);
        click(d, R.id.tv_company_net_address);
        Intent web = started(d);
        // The web address opens a chooser whose wrapped intent carries the company site as its
        // data.
        assertEquals(Intent.ACTION_CHOOSER, web.getAction());
        assertEquals(Uri.parse("http://hdec.example.com"), ((Intent) web.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
    }

    @Test
    public void companyDetailOffline() throws Exception {
        offline();
        CompanyDetailActivity d = companyDetail("C001");
        click(d, R.id.tv_company_net_address);
        // Offline, the web address only shows the no-network toast.
        assertEquals(d.getString(R.string.string_tip_no_network), ShadowToast.getTextOfLatestToast());
    }

    // ---- technical documents

    private static TechnologyConditionActivity documents() throws Exception {
        TechnologyConditionActivity a = Robolectric.buildActivity(TechnologyConditionActivity.class).setup().get();
        TextView count = a.findViewById(R.id.tv_technology_count);
        View panel = a.findViewById(R.id.ll_technology_condition_panel);
        ListView lv = list(a, R.id.lv_technology_list);
        waitFor(() -> count.length() > 0);
        assertEquals("加载了17项技术资料", count.getText().toString());
        // 17 documents are counted but the first page shows 15 rows.
        assertEquals(15, rows(lv));
        EditText search = a.findViewById(R.id.et_technology_list_search_input);
        act(count, () -> { search.setText("选型"); click(a, R.id.iv_technology_list_search_ok); });
        assertEquals("加载了4项技术资料", count.getText().toString());
        search.setText("");
        click(a, R.id.ll_technology_condition_category);
        // Filtering by the one category gives six documents.
        act(count, () -> { byText(panel, "应用指南").performClick(); click(a, R.id.btn_technology_condition_ok); });
        assertEquals("加载了6项技术资料", count.getText().toString());
        click(a, R.id.ll_technology_condition_category);
        click(a, R.id.btn_technology_condition_reset);
        // Reset unchecks the category and shows no loading dialog, so it starts no load; the
        // following OK brings back all 17.
        assertFalse(((CheckBox) byText(panel, "应用指南")).isChecked());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        act(count, () -> click(a, R.id.btn_technology_condition_ok));
        assertEquals("加载了17项技术资料", count.getText().toString());
        // This search leaves a first row whose document has no file, and clicking it shows the
        // not-uploaded toast.
        act(count, () -> { search.setText("2693"); click(a, R.id.iv_technology_list_search_ok); });
        lv.performItemClick(null, 1, 1);
        assertEquals("技术资料尚未上传！", ShadowToast.getTextOfLatestToast());
        return a;
    }

    @Test
    public void documentsOnline() throws Exception {
        TechnologyConditionActivity a = documents();
        ListView lv = list(a, R.id.lv_technology_list);
        TextView count = a.findViewById(R.id.tv_technology_count);
        ((EditText) a.findViewById(R.id.et_technology_list_search_input)).setText("");
        act(count, () -> click(a, R.id.iv_technology_list_search_ok));
        // Pulling up at the end fetches the second page and shows all 17 rows.
        act(count, () -> pullUp(a, R.id.lv_technology_list));
        assertEquals(17, rows(lv));
        lv.performItemClick(null, 1, 1);
        Intent pdf = started(a);
        assertEquals(PDFViewActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("doc/wirewound_selection.pdf", pdf.getStringExtra("articlePath"));
        assertEquals("线绕电阻器选型手册", pdf.getStringExtra("title"));
    }

    @Test
    public void documentsOffline() throws Exception {
        offline();
        documents();
    }

    /** Opens the document; on a mobile network (Robolectric's default) it asks first and gets the given answer. */
    private static PDFViewActivity pdf(Intent intent, int answer) {
        PDFViewActivity a = Robolectric.buildActivity(PDFViewActivity.class, intent).setup().get();
        // An answer of 0 means no question is expected, as on Wi-Fi, and no dialog is touched.
        if (answer != 0) {
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(R.string.string_tip_not_wifi_warning), shadowOf(ask).getMessage().toString());
            ask.getButton(answer).performClick();
            // Idling the main looper runs what the button's click posted before the caller
            // asserts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    @Test
    public void pdfAsksOnAMobileNetworkThenIsDownloadedAndPaged() throws Exception {
        Intent intent = new Intent().putExtra("articlePath", "doc/片式电阻器焊接工艺指南.pdf").putExtra("title", "焊接工艺指南");
        // Declining the mobile-network warning finishes the viewer.
        assertTrue(pdf(intent, AlertDialog.BUTTON_NEGATIVE).isFinishing());
        PDFViewActivity a = pdf(intent, AlertDialog.BUTTON_POSITIVE);
        TextView pdf = a.findViewById(R.id.pdfView);
        // After accepting, the download ends when the view shows page 1 of 2.
        waitFor(() -> "1 / 2".equals(pdf.getText().toString()));
        assertEquals("焊接工艺指南", text(a, R.id.tv_bar_title));
        // An upward swipe of 300 px moves to the second page at once.
        swipe(pdf, 100, 400, 100, 100);
        assertEquals("2 / 2", pdf.getText().toString());
        // Deleting the downloaded file makes the Wi-Fi opening below fetch it again.
        new File(a.getFilesDir(), "doc/片式电阻器焊接工艺指南.pdf").delete();
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // On Wi-Fi the viewer asks nothing and loads the first page.
        TextView onWifi = pdf(intent, 0).findViewById(R.id.pdfView);
        waitFor(() -> "1 / 2".equals(onWifi.getText().toString()));
        offline();
        // With no network the viewer finishes straight after setup and shows the no-connection
        // toast.
        PDFViewActivity none = Robolectric.buildActivity(PDFViewActivity.class, intent).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(a.getString(R.string.string_tip_no_network_connect), ShadowToast.getTextOfLatestToast());
    }

    // ---- news

    private static NewsListActivity newsList() throws Exception {
        NewsListActivity a = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        ListView lv = list(a, R.id.lv_news_list);
        // The first page holds 15 news rows; a pull up at the end adds the last two.
        waitFor(() -> rows(lv) == 15);
        pullUp(a, R.id.lv_news_list);
        assertEquals(17, rows(lv));
        assertEquals("电子元件行业协会年会举行", row(lv, 16, "title"));
        return a;
    }

    private static void firstNewsDetail(NewsListActivity a) throws Exception {
        list(a, R.id.lv_news_list).performItemClick(null, 1, 1);
        // The detail screen is built from the intent that the list's click started.
        NewsDetailActivity d = Robolectric.buildActivity(NewsDetailActivity.class, started(a)).setup().get();
        waitFor(() -> text(d, R.id.tv_news_title).length() > 0);
        assertEquals("元器件国产化替代目录发布", text(d, R.id.tv_news_title));
        assertEquals("李明", text(d, R.id.tv_news_author));
        assertEquals("2024-11-28", text(d, R.id.tv_news_time));
        assertEquals("新版国产化替代目录覆盖电阻器、电容器、二极管等十余类元器件。", text(d, R.id.tv_news_content));
    }

    @Test
    public void newsListAndDetailOnline() throws Exception {
        localDb();
        NewsListActivity a = newsList();
        // the list's image thread keeps each downloaded row picture in the disc cache
        String url = a.getString(R.string.file_url) + "news/news_1.png";
        // The online list stores the first row's picture in the disk cache under that address.
        waitFor(() -> DiskCache.getInstance(a).getBitmap(url) != null);
        firstNewsDetail(a);
    }

    @Test
    public void newsSearchListsTitlesWithTheWord() throws Exception {
        offline();
        NewsListActivity a = newsList();
        ListView lv = list(a, R.id.lv_news_list);
        ((EditText) a.findViewById(R.id.et_news_list_search_input)).setText("电容");
        // No wait follows the click: the offline search has to fill the list before the click
        // returns.
        click(a, R.id.iv_news_list_search_ok);
        assertEquals("钽电容器可靠性研讨会召开", row(lv, 0, "title"));
        assertEquals("瓷介电容器小型化趋势明显", row(lv, 1, "title"));
        assertEquals("多层瓷介电容器防裂纹措施", row(lv, 2, "title"));
        // Only titles containing the word are kept, three of them, in the order checked above.
        assertEquals(3, rows(lv));
        ((EditText) a.findViewById(R.id.et_news_list_search_input)).setText("");
        click(a, R.id.iv_news_list_search_ok);
        // An empty search brings back the first page of 15.
        assertEquals(15, rows(lv));
    }

    @Test
    public void newsDetailOffline() throws Exception {
        offline();
        firstNewsDetail(newsList());
    }

    // ---- pending, failed and missing data

    /** Lays the emptied list out as the next frame does: the header is followed by the footer, no old row. */
    private static void shownEmpty(ListView lv) {
        // Measures and lays out at the list's current size, exactly as the next frame would, so
        // the children reflect the emptied adapter now.
        lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
        lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
        // getView returns the footer's own view for the last position, so assertSame proves that
        // child 1, straight after the header, is the footer and no old row is shown.
        assertSame(lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv), lv.getChildAt(1));
    }

    /** The pull-to-refresh label row at the list's top or end (shown while refreshing). */
    private static View label(ListView lv, boolean top) {
        // Index 0 is the header and the last index the footer; the label is their first child.
        return ((ViewGroup) lv.getAdapter().getView(top ? 0 : lv.getAdapter().getCount() - 1, null, lv)).getChildAt(0);
    }

    @Test
    public void documentsPullDownShowsNoOldRowUntilTheReply() throws Exception {
        TechnologyConditionActivity a = Robolectric.buildActivity(TechnologyConditionActivity.class).setup().get();
        ListView lv = list(a, R.id.lv_technology_list);
        waitFor(() -> rows(lv) == 15);
        // A 200 px drag downward at the top starts reloading the first page.
        swipe(a.findViewById(R.id.lv_technology_list), 10, 100, 10, 300);
        shownEmpty(lv);
        // The reply then restores the 15 rows.
        waitFor(() -> rows(lv) == 15);
    }

    @Test
    public void timedOutPullsEndTheirRefresh() throws Exception {
        CompanyConditionActivity c = Robolectric.buildActivity(CompanyConditionActivity.class).setup().get();
        TechnologyConditionActivity d = Robolectric.buildActivity(TechnologyConditionActivity.class).setup().get();
        ListView companies = list(c, R.id.lv_company_list);
        ListView documents = list(d, R.id.lv_technology_list);
        waitFor(() -> rows(companies) == 4 && rows(documents) == 15);
        // This handler replaces both search routes below, so each pull's request waits 16 s before
        // getting a not-found reply.
        StubServer.Handler stall = r -> {
            Thread.sleep(16000); // past the app's 15 s read time-out
            return StubServer.Reply.notFound();
        };
        StubServer.get().route("codeCompanyApp_search", stall);
        StubServer.get().route("articleInfoApp_search", stall);
        swipe(c.findViewById(R.id.lv_company_list), 10, 100, 10, 300);
        shownEmpty(companies);
        pullUp(d, R.id.lv_technology_list);
        // Both pull labels show while their requests wait.
        View top = label(companies, true);
        View end = label(documents, false);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, end.getVisibility());
        Thread.sleep(30000); // the two requests run one after the other
        // Both labels must end hidden, and the last toast must be the server time-out message.
        waitFor(() -> top.getVisibility() == View.GONE && end.getVisibility() == View.GONE);
        assertEquals(c.getString(R.string.string_tip_server_time_out), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void companyDetailWithoutContactsEntry() throws Exception {
        // The detail reply holds only the company name and an empty production line, with no
        // contacts entry.
        StubServer.get().route("codeCompanyApp_find", r -> StubServer.Reply.json(new JSONObject().put("success", true).put("obj",
                new JSONObject().put("company", new JSONObject().put("item", "江苏华东电子元件有限公司")).put("lineName", ""))));
        CompanyDetailActivity d = Robolectric.buildActivity(CompanyDetailActivity.class, new Intent().putExtra("code", "C001")).setup().get();
        // The loading dialog must still close, and the name must still show.
        waitFor(() -> !d.loadingDialog.isShowing());
        assertEquals("江苏华东电子元件有限公司", text(d, R.id.tv_company_name));
    }

    @Test
    public void offlineWithoutDataPackageTipsAndClosesTheLoadingDialog() throws Exception {
        // Only the network is cleared, without localDb, so no local database exists.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        CompanyConditionActivity c = Robolectric.buildActivity(CompanyConditionActivity.class).setup().get();
        // The company screen shows no loading dialog either after setup or after a search, and the
        // search toasts that no database exists.
        assertFalse(c.loadingDialog.isShowing());
        click(c, R.id.iv_company_search_ok);
        assertFalse(c.loadingDialog.isShowing());
        assertEquals(c.getString(R.string.string_tip_no_database), ShadowToast.getTextOfLatestToast());
        // The document list and a news detail opened under the same conditions leave no loading
        // dialog showing either.
        assertFalse(Robolectric.buildActivity(TechnologyConditionActivity.class).setup().get().loadingDialog.isShowing());
        assertFalse(Robolectric.buildActivity(NewsDetailActivity.class, new Intent().putExtra("id", "1")).setup().get().loadingDialog.isShowing());
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        CompanyConditionFragment f = new CompanyConditionFragment();
        index.getSupportFragmentManager().beginTransaction().add(R.id.fl_page_index_holder, f).commitNow();
        // The company screen's fragment form, hosted in IndexActivity, must also leave its latest
        // dialog closed after a search.
        f.getView().findViewById(R.id.iv_company_search_ok).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
