/*
 * Robolectric tests that drive the news tab of the main screen: channel rows and banner,
 * pull-to-refresh paging, article and comment web pages, channel management, the points popup and
 * the sections menu. Each test reaches the tab through openNewsTab, which fills the channel table
 * through the guide screen only when it is empty. The tests then work the UI with clicks,
 * synthetic touch events and direct WebView client callbacks, and check the intents started, the
 * toasts and the view state. Some tests stop the inherited server and start a new one to force
 * load failures. until keeps idling the main looper, so responses delivered from worker threads
 * get handled.
 */
package com.lanrotro.zxnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrotro.zxnews.Activity.BigDataActivity;
import com.lanrotro.zxnews.Activity.ChannelManagerActivity;
import com.lanrotro.zxnews.Activity.CommentWebActivity;
import com.lanrotro.zxnews.Activity.DynamicActivity;
import com.lanrotro.zxnews.Activity.GuideActivity;
import com.lanrotro.zxnews.Activity.LiveNewsActivity;
import com.lanrotro.zxnews.Activity.LoginActivity;
import com.lanrotro.zxnews.Activity.MainTabActivity;
import com.lanrotro.zxnews.Activity.NewsWebActivity;
import com.lanrotro.zxnews.Activity.PicNewsActivity;
import com.lanrotro.zxnews.Activity.PicNewsDetailActivity;
import com.lanrotro.zxnews.Activity.TopicActivity;
import com.lanrotro.zxnews.Activity.WebViewActivity;
import com.lanrotro.zxnews.Bean.NewsEntity;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshScrollView;
import com.lanrotro.zxnews.Manager.ChannelManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** News tab jobs J2–J7: channel news, articles, comments, channel management, points, sections popup. */
public class NewsJobsTest extends Backend {
    /**
     * Expected value of ruid= on article loads and of uid= in shared text once logged in. It is
     * joined into regexes unescaped, which works because it is all digits.
     */
    private static final String ME = "338291";

    // ---- jobs ----

    @Test
    public void j2ChannelNews() {
        MainTabActivity main = openNewsTab();
        // The bar starts with eight channels; later tests index them up to 7, so their drag and
        // tap positions depend on this count.
        assertEquals(8, tabs(main).size());
        View page = page(main).getView();
        ViewPager banner = page.findViewById(R.id.fragment_text_list_viewPage);
        TextView bannerTitle = page.findViewById(R.id.fragment_text_list_tips_tv);
        String first = bannerTitle.getText().toString();
        idle(5100); // the banner turns every 5 s
        // After one turn the pager is on item 1 and the caption has changed too, which catches a
        // pager that moves while its text stays put.
        assertEquals(1, banner.getCurrentItem());
        assertNotEquals(first, bannerTitle.getText().toString());
        tapBanner(banner); // the picture shown opens its item: a link item opens as a web page (W3)
        assertEquals(WebViewActivity.class.getName(), screen(main));

        // rows of each show_type, each opening its own kind of screen
        ListView list = rows(main);
        // Twenty rows is the first page size that pagingToTheEnd also counts on.
        assertEquals(20, list.getAdapter().getCount());
        // row returns an adapter index, but getChildAt needs a child index; the two agree only
        // while the list is still at its top, as it is right after loading.
        int live = row(list, n -> n.getShowType() == 2);
        assertTrue(list.getChildAt(live).findViewById(R.id.list_item_news_live).isShown());
        assertEquals(LiveNewsActivity.class.getName(), screen(tapRow(main, live)));
        // show_type 1 splits on the url: an empty url opens the picture detail screen, and a
        // non-empty one opens the web page with show_type 1 passed along.
        int pictures = row(list, n -> n.getShowType() == 1 && n.getUrl().isEmpty());
        assertTrue(list.getChildAt(pictures).findViewById(R.id.list_item_news_pic_layout).isShown());
        assertEquals(PicNewsDetailActivity.class.getName(), screen(tapRow(main, pictures)));
        Intent gallery = tapRow(main, row(list, n -> n.getShowType() == 1 && !n.getUrl().isEmpty()));
        assertEquals(NewsWebActivity.class.getName(), screen(gallery));
        assertEquals(1, gallery.getIntExtra("show_type", 0));
        assertEquals(WebViewActivity.class.getName(), screen(tapRow(main, row(list, n -> n.getShowType() == 4))));
        int article = row(list, n -> n.getShowType() == 0);
        Intent open = tapRow(main, article);
        assertEquals(NewsWebActivity.class.getName(), screen(open));
        // The intent carries the item's url as it is; ruid is appended inside NewsWebActivity,
        // which j3Article checks.
        assertEquals(item(list, article).getUrl(), open.getStringExtra("url"));

        // the channel bar switches the page, which loads its own channel
        String second = tabs(main).get(1);
        channelBar(main).getChildAt(1).performClick();
        // rows() reads the pager's current page afresh, so after the switch it waits on the second
        // channel's list, not the first one.
        until(() -> rows(main).getAdapter().getCount() > 0);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.news_viewPager)).getCurrentItem());
        // The first title is expected to name the channel, which tells the second channel's data
        // apart from the first's.
        assertTrue(shown(rows(main)).get(0).contains(second));
    }

    // J2: a slow pull, under 2.5 px a move: the header follows the finger and letting go refreshes
    @Test
    public void slowPullDownRefreshes() {
        MainTabActivity main = openNewsTab();
        PullToRefreshScrollView pull = top(main);
        // Lets layout finish so the header has a real height before it is used to size the pull.
        idle(1000);
        int header = pull.getChildAt(0).getHeight();
        touch(pull, MotionEvent.ACTION_DOWN, 100, 10);
        // Steps of 2 px from y=12 to 10+3×header; for a 60 px header that is 90 moves, ending at
        // y=190.
        for (int y = 12; y <= 10 + 3 * header; y += 2) {
            touch(pull, MotionEvent.ACTION_MOVE, 100, y);
        }
        // A pull-down shows as a negative scrollY, and only a pull past the header's full height
        // arms the refresh on release.
        assertTrue(-pull.getScrollY() > header);
        touch(pull, MotionEvent.ACTION_UP, 100, 10 + 3 * header);
        // The progress bar becoming visible is the sign that the refresh started.
        assertEquals(View.VISIBLE, page(main).getView().findViewById(R.id.pull_to_refresh_header_progressbar).getVisibility());
    }

    @Test
    public void bannerStopsTurningOnceTheScreenIsClosed() {
        openNewsTab(); // the channels
        // Built separately so the test keeps its controller and can run the pause, stop and
        // destroy steps itself.
        ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class).setup();
        until(() -> rows(main.get()).getAdapter().getCount() > 0);
        ViewPager banner = page(main.get()).getView().findViewById(R.id.fragment_text_list_viewPage);
        main.pause().stop().destroy();
        int shown = banner.getCurrentItem();
        // 10.1 s spans two 5 s turns, so a timer still running after destroy would have moved the
        // pager.
        idle(10100);
        assertEquals(shown, banner.getCurrentItem());
    }

    @Test
    public void loadMoreAfterAFailureBringsThatPage() {
        MainTabActivity main = openNewsTab();
        server.stop();
        pull(main, true);
        until(() -> "数据加载失败，请稍候重试！".equals(ShadowToast.getTextOfLatestToast()));
        // The rows already loaded stay in place after the failure; their count is the baseline.
        int cached = rows(main).getAdapter().getCount();
        // The new server goes back into the inherited field, so a later stop acts on the running
        // one.
        server = Backend.start();
        pull(main, true);
        // The retry has to bring the page that failed to load, so the list grows beyond the
        // baseline.
        until(() -> rows(main).getAdapter().getCount() > cached);
    }

    @Test
    public void j3Article() throws Exception {
        // Logging in before the article opens is what puts ruid into its URL.
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        MainTabActivity main = openNewsTab();
        NewsWebActivity article = openArticle(main);
        WebView web = article.findViewById(R.id.activity_news_web_web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().matches("http://\\S+/\\d+\\.html\\?ruid=" + ME));
        load(web);
        assertEquals("阅读新闻，积分+1", ShadowToast.getTextOfLatestToast());
        TextView count = article.findViewById(R.id.activity_news_web_title_comment_tv);
        // The label is a number followed by a suffix; removing the suffix leaves digits, so "12评论"
        // parses to 12.
        int comments = Integer.parseInt(count.getText().toString().replace("评论", ""));

        EditText box = article.findViewById(R.id.activity_news_web_comment_edit);
        box.setText("及时的报道");
        article.findViewById(R.id.activity_news_web_send_btn).performClick();
        // A successful send empties the box, so waiting for that waits for the post to finish.
        until(() -> box.getText().length() == 0);
        load(web); // the page is loaded again
        assertEquals((comments + 1) + "评论", count.getText().toString());

        // text size, kept for the next article
        menu(article.findViewById(R.id.activity_news_web_title_more_btn), "字体大小");
        // Item 0 of the size dialog is expected to set LARGEST; the next article checks that the
        // choice outlives this activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(WebSettings.TextSize.LARGEST, web.getSettings().getTextSize());
        NewsWebActivity next = openArticle(main);
        assertEquals(WebSettings.TextSize.LARGEST, ((WebView) next.findViewById(R.id.activity_news_web_web_view)).getSettings().getTextSize());

        // share: the board hands the article link (with the sharer's id) to the system
        menu(article.findViewById(R.id.activity_news_web_title_more_btn), "分享");
        // The share board is a popup; clicking its email button starts a chooser around the send
        // intent.
        popup().getContentView().findViewById(R.id.btn_email).performClick();
        Intent chooser = shadowOf(article).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT; the link sits in that intent's
        // EXTRA_TEXT.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // (?s) lets .* cross newlines in the share text; shared links carry uid, while article
        // loads carry ruid.
        assertTrue(text, text.matches("(?s).*http://\\S+/\\d+\\.html\\?uid=" + ME + ".*"));
        // the points are refreshed for a share that went out, not for one called off
        int refreshes = broadcasts("action_refresh_score");
        // A cancelled share must not broadcast a points refresh; the count taken just before
        // proves it.
        shadowOf(article).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(refreshes, broadcasts("action_refresh_score"));
        shadowOf(article).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(refreshes + 1, broadcasts("action_refresh_score"));

        // an article link that has a query gets ruid with & (W7)
        Intent withQuery = new Intent(RuntimeEnvironment.getApplication(), NewsWebActivity.class)
                .putExtra("url", "http://news.site.example/1.html?from=dynamic").putExtra("type", 0).putExtra("newsId", 1);
        // A second activity is built straight from an intent, so the URL handling is checked apart
        // from the list.
        NewsWebActivity other = Robolectric.buildActivity(NewsWebActivity.class, withQuery).setup().get();
        assertEquals("http://news.site.example/1.html?from=dynamic&ruid=" + ME,
                shadowOf((WebView) other.findViewById(R.id.activity_news_web_web_view)).getLastLoadedUrl());
    }

    // 文章里的站外链接交给系统浏览器，文章页不动；没有应用能打开的电话链接什么也不做
    @Test
    public void j3OutsideAndPhoneLinks() {
        NewsWebActivity article = openArticle(openNewsTab());
        WebView web = article.findViewById(R.id.activity_news_web_web_view);
        outsideLink(article, web);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // 没有能打电话的应用
        // With checkActivities on, Robolectric throws when no activity can handle an intent, so
        // this line passes only if the client copes with a tel link nobody handles.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086");
    }

    @Test
    public void j4Comments() throws Exception {
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        NewsWebActivity article = openArticle(openNewsTab());
        // Plays the article page before its comment button is used.
        load((WebView) article.findViewById(R.id.activity_news_web_web_view));
        article.findViewById(R.id.activity_news_web_title_comment_btn).performClick();
        CommentWebActivity comments = Backend.next(article);
        WebView web = comments.findViewById(R.id.activity_comment_web_web_view);
        // The comment page is addressed by the numeric news id and carries show_type=0 for a plain
        // article.
        assertTrue(shadowOf(web).getLastLoadedUrl().matches("http://\\S+/\\d+/comment\\.html\\?show_type=0"));
        load(web);

        View loading = comments.findViewById(R.id.activity_comment_web_progress);
        assertEquals(View.VISIBLE, comments.findViewById(R.id.activity_comment_web_bottom_bar).getVisibility());
        EditText box = comments.findViewById(R.id.activity_comment_web_comment_edit);
        box.setText("第一条评论");
        // The toast count is taken before sending, so until waits for a new toast and not for an
        // old one with the same text.
        int toasts = ShadowToast.shownToastCount();
        comments.findViewById(R.id.activity_comment_web_send_btn).performClick();
        until(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("评论新闻，积分+2", ShadowToast.getTextOfLatestToast());
        // A visible progress view shows that the comment page is reloading after the post.
        assertEquals(View.VISIBLE, loading.getVisibility()); // the page loads again
        String page = load(web);
        assertTrue(page.contains("第一条评论"));

        // 回复 under that comment: the page names the parent, a dialog takes the reply
        js(web, "sendMessage", replyTo(page, "第一条评论"));
        int before = ShadowToast.shownToastCount();
        typeInDialog("楼上说得对");
        until(() -> ShadowToast.shownToastCount() > before);
        assertEquals(View.VISIBLE, loading.getVisibility());
        page = load(web);
        // The reply has to appear after the first comment, inside a div and p, showing it is
        // nested under its parent.
        assertTrue(page.matches("(?s).*第一条评论.*<div[^>]*><p>.*楼上说得对.*")); // nested under it
    }

    /** A reply asked for on the page's own thread opens the reply box; links to other sites go to the browser,
     *  a phone link with no app for it leaves the page as it is. */
    @Test
    public void commentPageReplyFromThePageThreadAndOutsideLinks() throws Exception {
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        // Opened straight from an intent with news id 1001, without going through the list.
        CommentWebActivity comments = Robolectric.buildActivity(CommentWebActivity.class,
                new Intent().putExtra("newsId", 1001).putExtra("newsShowType", 0)).setup().get();
        WebView web = comments.findViewById(R.id.activity_comment_web_web_view);
        jsOnPageThread(web, "sendMessage", replyTo(load(web), "数据很详实，点赞！"));
        int before = ShadowToast.shownToastCount();
        typeInDialog("同感");
        until(() -> ShadowToast.shownToastCount() > before);
        assertTrue(load(web).contains("同感"));

        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "http://other.example/a.html");
        // A link to another site leaves the app as a started activity whose data is that URL.
        assertEquals("http://other.example/a.html", shadowOf(comments).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(web, "http://news.site.example/1001.html");
        // A link to the news site itself loads inside the same WebView.
        assertEquals("http://news.site.example/1001.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(web, "tel:10086");
        // A tel link that no app can handle neither crashes nor closes the comment screen.
        assertFalse(comments.isFinishing());
    }

    @Test
    public void j5ChannelManagement() {
        MainTabActivity main = openNewsTab();
        List<String> tabs = tabs(main);
        // Robolectric only records the started activity, so the test builds the manager from the
        // recorded intent and later hands its result back to main.
        ShadowActivity.IntentForResult request = openChannels(main);
        ChannelManagerActivity manager = Robolectric.buildActivity(ChannelManagerActivity.class, request.intent).setup().get();
        GridView mine = manager.findViewById(R.id.selected_grid_view);
        GridView more = manager.findViewById(R.id.unselected_grid_view);
        assertEquals(tabs, names(mine));
        String added = names(more).get(0);

        manager.findViewById(R.id.channel_edit_done_tv).performClick(); // 编辑
        tapText(mine, tabs.get(1)); // removed
        tapText(more, added); // added at the end
        // After t1 is removed and the new channel added, the grid is [t0,t2..t7,added], so index 7
        // is the added one; dragging it to 1 gives [t0,added,t2..t7], which matches expected.
        drag(mine, 7, 1); // moved to the second place
        List<String> expected = new ArrayList<>(tabs);
        expected.remove(1);
        expected.add(1, added);
        assertEquals(expected, names(mine));
        assertTrue(names(more).contains(tabs.get(1)));

        // The back press finishes the manager with its result; back() then delivers that result to
        // main, which rebuilds the bar.
        manager.onBackPressed();
        back(main, request, manager);
        assertEquals(expected, tabs(main));
        until(() -> rows(main).getAdapter().getCount() > 0);
    }

    @Test
    public void j6Points() {
        MainTabActivity main = openNewsTab();
        TextView score = main.findViewById(R.id.news_title_score_tv);
        // Logged out, the score shows 0.0.
        assertEquals("0.0", score.getText().toString());
        main.findViewById(R.id.news_title_right_btn).performClick(); // logged out: log in first
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), screen(login.intent));
        // Login is started for a result with request code 5000.
        assertEquals(5000, login.requestCode);
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD); // its broadcast refreshes the points
        until(() -> score.getText().toString().equals("5.0")); // today's login points

        main.findViewById(R.id.news_title_right_btn).performClick();
        // The popup opens asynchronously, so the wait checks both that it exists and that it is
        // showing.
        until(() -> popup() != null && popup().isShowing());
        ListView categories = popup().getContentView().findViewById(R.id.popup_menu_view_list);
        assertEquals(6, categories.getAdapter().getCount());
        // The first category row is the daily login, already at its limit of 5 points out of 5.
        assertEquals(Arrays.asList("每日登陆", "5/5"), texts(categories.getAdapter().getView(0, null, categories)));
        // A shadow view darkens the screen behind the popup while it is open.
        assertEquals(View.VISIBLE, main.findViewById(R.id.news_bg_shadow_view).getVisibility());
        popup().getContentView().findViewById(R.id.popup_menu_view_score_rule).performClick();
        Intent rules = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), screen(rules));
        assertTrue(rules.getStringExtra("url").contains("/jifenguize/"));
    }

    @Test
    public void j7Sections() {
        MainTabActivity main = openNewsTab();
        String[] names = {"专题", "图片", "大数据", "本站动态"};
        Class<?>[] screens = {TopicActivity.class, PicNewsActivity.class, BigDataActivity.class, DynamicActivity.class};
        View left = main.findViewById(R.id.news_title_left_btn);
        // Five entries: the four sections tried below plus news, the current one.
        assertEquals(5, menu(left).getCount());
        for (int i = 0; i < names.length; i++) {
            menu(left, names[i]);
            // Each pick closes the popup before its screen opens.
            assertFalse(popup().isShowing());
            assertEquals(screens[i].getName(), screen(main));
        }
        menu(left, "新闻"); // already here
        assertNull(shadowOf(main).getNextStartedActivity());
        // Picking the screen already shown starts nothing and still hides the shadow view.
        assertEquals(View.GONE, main.findViewById(R.id.news_bg_shadow_view).getVisibility());
    }

    // ---- rules ----

    @Test
    public void pagingToTheEnd() {
        MainTabActivity main = openNewsTab();
        assertEquals(20, shown(rows(main)).size());
        pull(main, true);
        until(() -> rows(main).getAdapter().getCount() > 20);
        int all = rows(main).getAdapter().getCount();
        // Fewer than 40 means the second page was a partial one and so the last.
        assertTrue(all < 40);
        assertEquals(all, shown(rows(main)).size());
        pull(main, true);
        until(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        // The third pull brings nothing, and the rows on screen stay the same.
        assertEquals(all, shown(rows(main)).size());
        drag(top(main), 0.1f, 0.15f); // a short pull, under the header's height: no refresh
        assertEquals(View.INVISIBLE, page(main).getView().findViewById(R.id.pull_to_refresh_header_progressbar).getVisibility());
        pull(main, false); // refresh: back to the first page, paging starts over
        // A refresh drops the extra rows and goes back to the first page of 20.
        until(() -> rows(main).getAdapter().getCount() == 20);
        pull(main, true);
        // The same total after the next load-more shows paging restarted from the second page
        // rather than going on past the end.
        until(() -> rows(main).getAdapter().getCount() == all);
    }

    @Test
    public void cacheFallbackAfterFailedRefreshKeepsTapsOnShownRows() {
        MainTabActivity main = openNewsTab();
        ListView list = rows(main);
        int read = row(list, n -> n.getShowType() == 0);
        int readId = item(list, read).getNewsId();
        tapRow(main, read);
        // The refresh redraws the rows, so the tapped one shows the read colour.
        pull(main, false);
        until(() -> grey(list.getChildAt(read)));

        server.stop();
        pull(main, false);
        until(() -> "数据加载失败，请稍候重试！".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed refresh the list shows only what the cache held.
        List<String> titles = shown(list);
        assertTrue(titles.size() > 0 && titles.size() < 20); // the cache keeps plain articles
        // Each cached row must open its own news id, carry a title that matches its item, and be
        // grey only if it is the row read before.
        for (int i = 0; i < titles.size(); i++) {
            Intent open = tapRow(main, i);
            assertEquals(item(list, i).getNewsId(), open.getIntExtra("newsId", -1));
            assertEquals(titles.get(i), item(list, i).getTitle());
            assertEquals(item(list, i).getNewsId() == readId, grey(list.getChildAt(i)));
        }

        server = Backend.start(); // back online: the next refresh fills the list shown
        pull(main, false);
        until(() -> shown(list).size() == 20);
        // After the list is refilled, a tap on row 5 opens item 5 of the new data, so taps follow
        // the list shown and not the cached one.
        assertEquals(item(list, 5).getNewsId(), tapRow(main, 5).getIntExtra("newsId", -1));
    }

    @Test
    public void commentPostedShowsOnCommentPage() throws Exception {
        NewsWebActivity article = openArticle(openNewsTab());
        WebView web = article.findViewById(R.id.activity_news_web_web_view);
        load(web);
        EditText box = article.findViewById(R.id.activity_news_web_comment_edit);
        box.setText("好文章");
        article.findViewById(R.id.activity_news_web_send_btn).performClick(); // logged out: log in first
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult login = shadowOf(article).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), screen(login.intent));
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        // Returning RESULT_OK from login lets the next send go through.
        shadowOf(article).receiveResult(login.intent, Activity.RESULT_OK, null);

        // A blank comment is rejected with a toast and is not sent.
        box.setText(" ");
        article.findViewById(R.id.activity_news_web_send_btn).performClick();
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        box.setText("好文章");
        article.findViewById(R.id.activity_news_web_send_btn).performClick();
        until(() -> box.getText().length() == 0);

        article.findViewById(R.id.activity_news_web_title_comment_btn).performClick();
        CommentWebActivity comments = Backend.next(article);
        // The comment posted from the article page shows up on its comment page.
        assertTrue(load((WebView) comments.findViewById(R.id.activity_comment_web_web_view)).contains("好文章"));
    }

    @Test
    public void channelEditsPersistAndRebuildTabs() {
        MainTabActivity main = openNewsTab();
        List<String> tabs = tabs(main);
        ShadowActivity.IntentForResult request = openChannels(main);
        ChannelManagerActivity manager = Robolectric.buildActivity(ChannelManagerActivity.class, request.intent).setup().get();
        manager.onBackPressed(); // nothing changed: no result
        // With no edits, back leaves RESULT_CANCELED, so main has nothing to rebuild.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(manager).getResultCode());

        request = openChannels(main);
        manager = Robolectric.buildActivity(ChannelManagerActivity.class, request.intent).setup().get();
        GridView mine = manager.findViewById(R.id.selected_grid_view);
        manager.findViewById(R.id.channel_edit_done_tv).performClick();
        tapText(mine, tabs.get(0)); // the first channel stays
        // The drag of the first channel has no effect either: after the last one is removed, the
        // grid still starts with t0..t6 in order.
        drag(mine, 0, 2);
        tapText(mine, tabs.get(7));
        // The first seven channels, in their original order.
        List<String> expected = tabs.subList(0, 7);
        assertEquals(expected, names(mine));
        manager.onBackPressed();
        back(main, request, manager);
        assertEquals(expected, tabs(main));

        // kept: the next start shows the same channels; a tap on one switches to its page
        MainTabActivity again = openNewsTab();
        assertEquals(expected, tabs(again));
        request = openChannels(again);
        manager = Robolectric.buildActivity(ChannelManagerActivity.class, request.intent).setup().get();
        assertEquals(expected, names((GridView) manager.findViewById(R.id.selected_grid_view)));
        // Outside edit mode, a tap on a channel closes the manager with that channel's position as
        // the page to show.
        tapText((GridView) manager.findViewById(R.id.selected_grid_view), tabs.get(3));
        back(again, request, manager);
        // Main switches its pager to page 3 and marks the matching bar entry as selected.
        assertEquals(3, ((ViewPager) again.findViewById(R.id.news_viewPager)).getCurrentItem());
        assertTrue(channelBar(again).getChildAt(3).isSelected());
        until(() -> rows(again).getAdapter().getCount() > 0);
    }

    // ---- the news tab ----

    // First start: the guide fetches the channels, then the main screen opens on the news tab
    private MainTabActivity openNewsTab() {
        // The guide runs only when no channels are stored, so tests after the first reuse the
        // table and keep any channel edits.
        if (new ChannelManager(RuntimeEnvironment.getApplication()).getChannelCountInDb() == 0) {
            Robolectric.buildActivity(GuideActivity.class).setup();
            until(() -> new ChannelManager(RuntimeEnvironment.getApplication()).getChannelCountInDb() > 0);
        }
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // The tab counts as open once its first page has rows.
        until(() -> rows(main).getAdapter().getCount() > 0);
        return main;
    }

    private static LinearLayout channelBar(MainTabActivity main) {
        return main.findViewById(R.id.news_channel_column_view_content);
    }

    private static List<String> tabs(MainTabActivity main) {
        return texts(channelBar(main));
    }

    private static Fragment page(MainTabActivity main) {
        ViewPager pager = main.findViewById(R.id.news_viewPager);
        // Callers use getView() on the result, so this works only if getItem hands back the
        // fragment already shown rather than a new one.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    private static ListView rows(MainTabActivity main) {
        return page(main).getView().findViewById(R.id.fragment_text_listView);
    }

    private static NewsEntity item(ListView list, int position) {
        return (NewsEntity) list.getAdapter().getItem(position);
    }

    /**
     * Returns the first adapter index whose item matches, or fails the test with an AssertionError
     * when none does.
     */
    private static int row(ListView list, Predicate<NewsEntity> which) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (which.test(item(list, i))) {
                return i;
            }
        }
        throw new AssertionError("no such row");
    }

    // Titles of the rows on screen
    private static List<String> shown(ListView list) {
        // Lets a pending layout pass run; only laid-out children are read, so the count can fall
        // below the adapter's.
        idle(50);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(title(list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static TextView title(View row) {
        // Rows use one of three layouts; the first of these titles that is shown is the one in
        // use.
        for (int id : new int[]{R.id.list_item_news_title, R.id.list_item_news_pic_title, R.id.list_item_news_banner_title}) {
            TextView title = row.findViewById(id);
            if (title.isShown()) {
                return title;
            }
        }
        throw new AssertionError("row without title");
    }

    private static boolean grey(View row) {
        // A read row is drawn in the colour kept for read titles, so comparing with it tells read
        // rows from the others.
        return title(row).getCurrentTextColor() == RuntimeEnvironment.getApplication().getResources().getColor(R.color.news_has_read_title_text);
    }

    private static Intent tapRow(MainTabActivity main, int position) {
        ListView list = rows(main);
        // Uses the child at the same index as the adapter position, which holds only while the
        // list is at its top; the result is the next started intent, or null when none started.
        list.performItemClick(list.getChildAt(position), position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    // A finger tap on the banner picture shown
    private static void tapBanner(ViewPager banner) {
        // Waits for layout so the pager has a size before the tap point at its centre is taken.
        idle(1000);
        float x = banner.getWidth() / 2f;
        float y = banner.getHeight() / 2f;
        touch(banner, MotionEvent.ACTION_DOWN, x, y);
        touch(banner, MotionEvent.ACTION_UP, x, y);
        idle(50);
    }

    // A finger drag on the list page: at the top pull down to refresh, at the end pull up for more
    private static void pull(MainTabActivity main, boolean up) {
        // A pull up works on the list to load more, while a pull down works on the scroll view,
        // first scrolled to its top.
        if (up) {
            pullUp(rows(main));
        } else {
            pullDown(top(main));
        }
    }

    // The list page, scrolled to its top
    private static PullToRefreshScrollView top(MainTabActivity main) {
        PullToRefreshScrollView view = (PullToRefreshScrollView) ((ViewGroup) page(main).getView()).getChildAt(0);
        // The pull-down only counts as a refresh gesture when the inner view is at its top.
        view.getRefreshableView().scrollTo(0, 0);
        return view;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant with no meta state; each call dispatches a
        // single event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    // ---- channel manager ----

    private static ShadowActivity.IntentForResult openChannels(MainTabActivity main) {
        main.findViewById(R.id.news_more_column_layout).performClick();
        // Returns the recorded launch, whose intent the caller uses to build the manager.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private static void back(MainTabActivity main, ShadowActivity.IntentForResult request, Activity manager) {
        assertTrue(manager.isFinishing());
        // Passes the manager's result code and data to main just as the system would when the
        // screen closes.
        shadowOf(main).receiveResult(request.intent, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
        idle(50);
    }

    private static List<String> names(GridView grid) {
        idle(50);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Names come from laid-out children only, so they follow the grid's current order
            // after edits.
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.channel_item_tv)).getText().toString());
        }
        return names;
    }

    // Long press on one channel, let go over another
    private static void drag(GridView grid, int from, int to) {
        idle(50);
        View a = grid.getChildAt(from);
        View b = grid.getChildAt(to);
        touch(grid, MotionEvent.ACTION_DOWN, a.getLeft() + a.getWidth() / 2f, a.getTop() + a.getHeight() / 2f);
        // Holds the press for a second so the grid takes it as a long press and starts the drag;
        // both points are cell centres.
        idle(1000);
        touch(grid, MotionEvent.ACTION_MOVE, b.getLeft() + b.getWidth() / 2f, b.getTop() + b.getHeight() / 2f);
        touch(grid, MotionEvent.ACTION_UP, b.getLeft() + b.getWidth() / 2f, b.getTop() + b.getHeight() / 2f);
    }

    // ---- articles and web pages ----

    private NewsWebActivity openArticle(MainTabActivity main) {
        ListView list = rows(main);
        // Opens the first plain article (show_type 0) on the current page.
        return openArticle(tapRow(main, row(list, n -> n.getShowType() == 0)));
    }

    private static NewsWebActivity openArticle(Intent intent) {
        return Robolectric.buildActivity(NewsWebActivity.class, intent).setup().get();
    }

    /** Plays the page the WebView was last told to load: fetches it from the stand-in, ends the load and
     *  delivers the message that its script sends to local_obj. Returns the page. */
    private static String load(WebView web) throws Exception {
        ShadowWebView shadow = shadowOf(web);
        String html = fetch(shadow.getLastLoadedUrl());
        // The title regex is non-greedy and falls back to "" when the page has none.
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
        shadow.getWebChromeClient().onReceivedTitle(web, title.find() ? title.group(1) : "");
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        // Progress 100 comes before onPageFinished, matching the order in which a real WebView
        // reports a finished load.
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        Matcher script = Pattern.compile("<script>send\\((.*)\\);</script></body>").matcher(html);
        if (script.find()) {
            // The captured argument is a JSON literal; wrapping it in an array lets getString(0)
            // decode it, so send("a\"b") gives the text a"b.
            js(web, "sendMessage", new JSONArray("[" + script.group(1) + "]").getString(0));
        }
        idle(50);
        return html;
    }

    // The message of the 回复 link under the comment with this text
    private static String replyTo(String html, String comment) throws Exception {
        String reply = "";
        // Keeps the latest type "1" message and returns it when the type "0" message with this
        // text comes up, so a reply link is expected before its comment's text in page order; the
        // result is "" when none matches.
        for (String message : messages(html)) {
            JSONObject json = new JSONObject(message);
            if (json.getString("type").equals("1")) {
                reply = message;
            } else if (json.getString("type").equals("0") && json.getString("data").equals(comment)) {
                return reply;
            }
        }
        return "";
    }

    private static void tapText(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh item view for each position, so items that are not laid out can still
            // be found and clicked; the first match wins.
            View item = list.getAdapter().getView(i, null, list);
            if (texts(item).contains(text)) {
                list.performItemClick(item, i, i);
                idle(50);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    // Runs the app (main looper and its HTTP threads) until the condition holds
    private static void until(Callable<Boolean> condition) {
        Backend.waitFor(() -> {
            // Each poll advances the looper by 20 ms before checking, so delayed work and posted
            // responses run between checks.
            idle(20);
            return condition.call();
        });
    }
}
