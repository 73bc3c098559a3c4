/*
 * Robolectric tests of the More tab and the screens it opens. Three buttons open WebViewer pages
 * that answer over HTTP, and the rest start their activities. The news list adds a second page on
 * scroll and opens articles. The branch screen shows feed data and starts call, mail, website and
 * map intents, or shows placeholders when the feed is down.
 */
package hk.obvotix.pinnacle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    static final String PAGES = "http://data.example/agent/rss/";

    @Before
    public void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds and sets up the activity, then idles the main looper so posted loads finish.
     */
    static <T extends android.app.Activity> T open(Class<T> c, Intent intent) {
        T activity = Robolectric.buildActivity(c, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens WebViewer as asked and checks its title, the page it loads and that this page is served. */
    static void assertShowsPage(Intent intent, String title, String link) throws Exception {
        // The shadow WebView only records the URL, so the finish callback is called by hand to
        // hide the loading view. The page is then fetched over HTTP to check it exists and carries
        // the same title.
        WebViewer viewer = open(WebViewer.class, intent);
        assertEquals(title, viewer.getTitle().toString());
        WebView webView = viewer.findViewById(R.id.webView);
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());
        // Zoom controls are on because the intent leaves zoomSupport at its default.
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        View loading = viewer.findViewById(R.id.layoutWebLoading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, link);
        assertEquals(View.GONE, loading.getVisibility());

        HttpURLConnection page = (HttpURLConnection) new URL(link).openConnection();
        assertEquals(200, page.getResponseCode());
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<title>" + title + "</title>"));
    }

    @Test
    public void eachMoreButtonOpensItsScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        idle();
        View more = main.more.getView();
        // Each row holds the button id, the expected title, the page file under PAGES and the
        // pagewidth extra.
        Object[][] pages = {
                {R.id.btnmortrate, "按揭利率", "mortgage_rate.php", 570},
                {R.id.btnvaluation, "銀行估價", "bankval.php", 410},
                {R.id.btnphone, "相關電話", "phone.php", 460}};
        for (Object[] p : pages) {
            more.findViewById((Integer) p[0]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(WebViewer.class.getName(), intent.getComponent().getClassName());
            // p[3] is a boxed Integer, compared with the boxed int extra.
            assertEquals(p[3], intent.getIntExtra("pagewidth", 0));
            assertShowsPage(intent, (String) p[1], PAGES + p[2]);
        }
        Object[][] screens = {
                {R.id.btnnewsprop, ArtList.class}, {R.id.btnprophis, PropHis.class}, {R.id.btnbranch, BranchDetail.class},
                {R.id.btnmapsearch, MapSearchActivity.class}, {R.id.btnlisting, Listing.class}};
        for (Object[] s : screens) {
            more.findViewById((Integer) s[0]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) s[1]).getName(), intent.getComponent().getClassName());
            // Only the news button is checked for its author code extra.
            if (s[1] == ArtList.class)
                assertEquals("PHK_NEWSPROP", intent.getStringExtra("author_code"));
        }

        // No title extra is given, and zoomSupport false turns the built-in zoom controls off.
        Intent fixed = new Intent(main, WebViewer.class).putExtra("link", PAGES + "phone.php").putExtra("zoomSupport", false);
        assertFalse(((WebView) open(WebViewer.class, fixed).findViewById(R.id.webView)).getSettings().getBuiltInZoomControls());
    }

    @Test
    public void newsPagesOnScrollAndATapOpensTheArticle() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArtList.class).putExtra("author_code", "PHK_NEWSPROP");
        ArtList news = open(ArtList.class, intent);
        assertEquals("地產新聞", news.getTitle().toString());
        ListView listView = news.findViewById(android.R.id.list);
        // The first page holds 20 articles.
        assertEquals(20, news.mTitle.size());
        assertEquals("元朗二手成交回穩 十二月上半月錄逾百宗", ((TextView) listView.getChildAt(0).findViewById(R.id.textTitle)).getText().toString());

        // Reaching row 19, the last one loaded, fetches the next page: 5 more, for 25.
        listView.setSelection(19);
        idle();
        assertEquals(25, news.mTitle.size());
        // At row 24 no further page is appended.
        listView.setSelection(24);
        idle();
        assertEquals(25, listView.getAdapter().getCount());

        // The article intent carries its title and link, and WebViewer shows that page.
        shadowOf(listView).performItemClick(22);
        Intent article = shadowOf(news).getNextStartedActivity();
        assertEquals(news.mTitle.get(22), article.getStringExtra("title"));
        assertShowsPage(article, news.mTitle.get(22), news.mLink.get(22));
    }

    @Test
    public void branchShowsTheFeedAndItsRowsCallMailBrowseAndMap() {
        BranchDetail branch = open(BranchDetail.class, new Intent(RuntimeEnvironment.getApplication(), BranchDetail.class));
        // Address, phone and fax come from the feed, and the map image is a loaded bitmap.
        assertEquals("新界元朗教育路38號地下", ((TextView) branch.findViewById(R.id.textCaddress)).getText().toString());
        assertEquals("21234567", ((TextView) branch.findViewById(R.id.textTel)).getText().toString());
        assertEquals("21234568", ((TextView) branch.findViewById(R.id.textFax)).getText().toString());
        assertEquals(View.VISIBLE, branch.findViewById(R.id.layoutMap).getVisibility());
        ImageView map = branch.findViewById(R.id.imageMap);
        assertTrue(map.getDrawable() instanceof BitmapDrawable);

        branch.findViewById(R.id.tablerowTel).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("致電樂居地產 元朗分行?", shadowOf(confirm).getTitle().toString());
        // The dialog's negative button is the one that goes on to request CALL_PHONE.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        String[] phone = {Manifest.permission.CALL_PHONE};
        assertArrayEquals(phone, shadowOf(branch).getLastRequestedPermission().requestedPermissions);
        // An empty permission result must pass without throwing before the denied one arrives.
        branch.onRequestPermissionsResult(BranchDetail.REQUEST_PERMISSIONS_PHONE_CALL, new String[0], new int[0]);
        branch.onRequestPermissionsResult(BranchDetail.REQUEST_PERMISSIONS_PHONE_CALL, phone, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("未獲權限，無法使用此功能", ShadowToast.getTextOfLatestToast());
        // The app gets the permission before the granted result, so the call can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        branch.onRequestPermissionsResult(BranchDetail.REQUEST_PERMISSIONS_PHONE_CALL, phone, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(branch).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:21234567", call.getDataString());

        branch.findViewById(R.id.tablerowEmail).performClick();
        // Mail goes through a chooser that wraps an ACTION_SEND with the branch address.
        Intent chooser = shadowOf(branch).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"yuenlong@lokkui-property.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        branch.findViewById(R.id.tablerowWebsite).performClick();
        assertEquals("http://www.lokkui-property.example/", shadowOf(branch).getNextStartedActivity().getDataString());
        // The map image opens a Google Maps URL at the same coordinates the map search centres on.
        map.performClick();
        assertEquals("http://maps.google.com/maps?q=loc:22.447435,114.044781", shadowOf(branch).getNextStartedActivity().getDataString());
    }

    @Test
    public void branchWithTheFeedDownShowsPlaceholdersAndItsWebsiteRowDoesNothing() throws Exception {
        // With the feed down, the website shows -- and its row starts nothing.
        BranchDetail branch = FeedServerListener.feedDown(() -> open(BranchDetail.class, new Intent(RuntimeEnvironment.getApplication(), BranchDetail.class)));
        assertEquals("--", ((TextView) branch.findViewById(R.id.textWebsite)).getText().toString());
        branch.findViewById(R.id.tablerowWebsite).performClick();
        assertEquals(null, shadowOf(branch).getNextStartedActivity());
    }
}
