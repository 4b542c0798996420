/*
 * Robolectric tests drive the section screens (topics, picture albums and their gallery, big data
 * with its e-book grid, the announcement page, both side drawers and favourites) against the
 * server held in the field inherited from Backend. Each test builds an activity and waits through
 * Backend.waitFor for its asynchronous loads. It then acts through clicks, pull gestures and popup
 * menus, and checks started intents, toasts, texts and title colours. Failures are simulated by
 * stopping that server and recovery by replacing it with Backend.start around a pull. Rows are
 * built through the adapter's getView instead of taken from the screen, and openTopicArticle
 * leaves the tapped title in articleTitle for the favourite tests.
 */
package com.lanrotro.zxnews;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrotro.zxnews.Activity.BigDataActivity;
import com.lanrotro.zxnews.Activity.CommentWebActivity;
import com.lanrotro.zxnews.Activity.DynamicActivity;
import com.lanrotro.zxnews.Activity.LoginActivity;
import com.lanrotro.zxnews.Activity.MainTabActivity;
import com.lanrotro.zxnews.Activity.MyCommentActivity;
import com.lanrotro.zxnews.Activity.MyFavoriteActivity;
import com.lanrotro.zxnews.Activity.NewsActivity;
import com.lanrotro.zxnews.Activity.NewsWebActivity;
import com.lanrotro.zxnews.Activity.PicNewsActivity;
import com.lanrotro.zxnews.Activity.PicNewsDetailActivity;
import com.lanrotro.zxnews.Activity.SettingsActivity;
import com.lanrotro.zxnews.Activity.TestActivity;
import com.lanrotro.zxnews.Activity.TopicActivity;
import com.lanrotro.zxnews.Activity.UserDetailActivity;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Section jobs: topics, picture news and gallery, big data, announcements, side drawer, favourites. */
public class SectionJobsTest extends Backend {
    /**
     * Fully opaque ARGB colours that row titles are compared against, as getCurrentTextColor
     * returns them: GREY for a row already read and BLACK for an unread one.
     */
    private static final int GREY = 0xFF999999, BLACK = 0xFF333333;
    /**
     * Title of the first topic row, set by openTopicArticle and read later in the same test; JUnit
     * makes a new instance for each test, so it never carries over between tests.
     */
    private String articleTitle;

    // ---- one test a job ----

    @Test
    public void topicsLoadMoreAndOpenArticle() {
        // The topic list's first page holds 20 rows, and one pull-up adds 4 more, giving 24.
        TopicActivity topics = Robolectric.buildActivity(TopicActivity.class).setup().get();
        AdapterView<?> list = topics.findViewById(R.id.activity_topic_list);
        Backend.waitFor(() -> list.getCount() == 20);
        pullUp(find(topics, PullToRefreshBase.class));
        Backend.waitFor(() -> list.getCount() == 24);
        // Tapping the first row must start the article screen with type 1, the value topic
        // articles carry; big-data articles carry 2 further down.
        tap(list, 0);
        Intent article = shadowOf(topics).getNextStartedActivity();
        assertEquals(NewsWebActivity.class.getName(), screen(article));
        assertEquals(1, article.getIntExtra("type", -1));
        assertTrue(article.getStringExtra("url").contains("/special/"));
    }

    /** After a failed "load more" the next one asks for the same page again. */
    @Test
    public void topicsLoadMoreAfterAFailure() {
        TopicActivity topics = Robolectric.buildActivity(TopicActivity.class).setup().get();
        AdapterView<?> list = topics.findViewById(R.id.activity_topic_list);
        Backend.waitFor(() -> list.getCount() == 20);
        // Stopping the server before the pull-up makes that request fail, and the test goes on
        // only once the failure toast is the latest one.
        server.stop();
        pullUp(find(topics, PullToRefreshBase.class));
        Backend.waitFor(() -> "数据加载失败，请稍候重试！".equals(ShadowToast.getTextOfLatestToast()));
        // Backend.start returns a new server, which replaces the stopped one in the inherited
        // field before the second pull.
        server = Backend.start();
        pullUp(find(topics, PullToRefreshBase.class));
        // 24 is the same total as a first pull-up that succeeds, so the page asked for after the
        // failure is the second page, with none skipped or doubled.
        Backend.waitFor(() -> list.getCount() == 24);
    }

    @Test
    public void pictureNewsGalleryCommentsAndSavePicture() {
        PicNewsActivity pics = Robolectric.buildActivity(PicNewsActivity.class).setup().get();
        AdapterView<?> list = pics.findViewById(R.id.activity_pic_news_list);
        Backend.waitFor(() -> list.getCount() == 10);
        // The browse count is read before the tap, because opening the album is what is expected
        // to add one to it; the text has the form "N 浏览".
        String views = rowText(list, 0, R.id.list_item_pic_news_browse_tv);
        tap(list, 0);
        PicNewsDetailActivity gallery = Backend.next(pics);
        TextView page = gallery.findViewById(R.id.activity_pic_news_detail_bottom_page_tv);
        // The page label fills in once the album has loaded; with four pictures it reads "1/4" on
        // the first.
        Backend.waitFor(() -> page.getText().length() > 0);
        assertEquals("1/4", page.getText().toString());
        ((ViewPager) gallery.findViewById(R.id.activity_pic_news_detail_viewPager)).setCurrentItem(1);
        assertEquals("2/4", page.getText().toString());

        // The comment button must open the comment screen with newsShowType 1.
        gallery.findViewById(R.id.activity_pic_news_detail_title_comment_btn).performClick();
        Intent comments = shadowOf(gallery).getNextStartedActivity();
        assertEquals(CommentWebActivity.class.getName(), screen(comments));
        assertEquals(1, comments.getIntExtra("newsShowType", -1));

        menu(gallery.findViewById(R.id.activity_pic_news_detail_title_more_btn), "保存图片到本地");
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast carries the saved file's path after a fixed prefix, so its shape is checked
        // before the path is cut out.
        assertTrue(toast, toast.startsWith("图片已保存至：") && toast.endsWith(".png"));
        // Cutting the prefix off leaves the path; File.length returns 0 for a file that does not
        // exist, so this also proves the file was written.
        assertTrue(new File(toast.substring("图片已保存至：".length())).length() > 0);

        // 浏览数已计入：刷新后 +1
        pullDown(find(pics, PullToRefreshBase.class));
        // Worked example: a row showing "57 浏览" parses to 57, so after the refresh the first row
        // must read "58 浏览".
        int before = Integer.parseInt(views.replace(" 浏览", ""));
        Backend.waitFor(() -> rowText(list, 0, R.id.list_item_pic_news_browse_tv).equals((before + 1) + " 浏览"));
    }

    @Test
    public void bigDataChannelsListAndBookGrid() {
        BigDataActivity bigData = Robolectric.buildActivity(BigDataActivity.class).setup().get();
        ViewGroup bar = bigData.findViewById(R.id.big_data_channel_column_view_content);
        // The channel bar holds three entries once the channels have loaded, and the first
        // channel's news list holds 20 rows.
        Backend.waitFor(() -> bar.getChildCount() == 3);
        AdapterView<?> list = waitForList(bigData, R.id.fragment_bd_news_listView, 20);
        tap(list, 0);
        Intent article = shadowOf(bigData).getNextStartedActivity();
        assertEquals(NewsWebActivity.class.getName(), screen(article));
        // Big-data articles carry type 2, against 1 for topic articles.
        assertEquals(2, article.getIntExtra("type", -1));

        bar.getChildAt(2).performClick(); // 电子书
        AdapterView<?> grid = waitForList(bigData, R.id.fragment_bd_book_gridView, 10);
        // The third book's title contains the book-title mark "《".
        assertTrue(rowText(grid, 2, R.id.list_item_bd_book_tv).contains("《"));
        // A book opens in the same picture gallery as an album, but with the comment button gone.
        tap(grid, 2);
        PicNewsDetailActivity gallery = Backend.next(bigData);
        TextView page = gallery.findViewById(R.id.activity_pic_news_detail_bottom_page_tv);
        Backend.waitFor(() -> page.getText().length() > 0);
        assertEquals("1/4", page.getText().toString());
        assertEquals(View.GONE, gallery.findViewById(R.id.activity_pic_news_detail_title_comment_btn).getVisibility());
    }

    /** A failed "load more" leaves its page to the next pull. */
    @Test
    public void bigDataLoadMoreAfterAFailureBringsThatPage() {
        BigDataActivity bigData = Robolectric.buildActivity(BigDataActivity.class).setup().get();
        // The pull-to-refresh wrapper is searched upwards from the list, because it sits above the
        // list in the fragment's views.
        PullToRefreshBase<?> pull = find(waitForList(bigData, R.id.fragment_bd_news_listView, 20), PullToRefreshBase.class, true);
        server.stop();
        pullUp(pull);
        // With the server down the pull-up fails; between checks the test idles 300, until the
        // wrapper's scroll is back at 0, taken here as the end of the failed request.
        Backend.waitFor(() -> { idle(300); return pull.getScrollY() == 0; });
        server = Backend.start();
        pullUp(pull);
        // 22 is the first page of 20 plus the 2 rows the following page brings.
        waitForList(bigData, R.id.fragment_bd_news_listView, 22);
    }

    @Test
    public void announcementsPage() {
        DynamicActivity dynamic = Robolectric.buildActivity(DynamicActivity.class).setup().get();
        WebView web = dynamic.findViewById(R.id.activity_dynamic_web_view);
        // The announcement address is loaded as soon as the activity is set up, and the section
        // title shows in the title bar.
        assertEquals("http://gonggao.blog.site.example/", shadowOf(web).getLastLoadedUrl());
        assertEquals("本站动态", ((TextView) dynamic.findViewById(R.id.title_bar_text)).getText().toString());
    }

    /** A text-message link with no app for it leaves the page as it is. */
    @Test
    public void announcementsLinkWithNoAppForIt() {
        DynamicActivity dynamic = Robolectric.buildActivity(DynamicActivity.class).setup().get();
        WebView web = dynamic.findViewById(R.id.activity_dynamic_web_view);
        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // when no activity resolves the intent, as none does for an sms link here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The link goes straight to the WebViewClient; the call must not throw, and the WebView
        // must still report the announcement page as its last load.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sms:10086");
        assertEquals("http://gonggao.blog.site.example/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void sideDrawerSectionsAndPersonalCentre() {
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        DrawerLayout drawer = news.findViewById(R.id.base_drawer_layout);
        news.findViewById(R.id.base_drawer_title_right_btn).performClick();
        // Opening the drawer is animated, so frames are drawn before its state is read.
        frames(news);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        // Back while the right drawer is open should only close the drawer, and the activity must
        // not be finishing.
        news.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frames(news);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT) || news.isFinishing());
        news.findViewById(R.id.base_drawer_title_left_btn).performClick();
        frames(news);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        news.findViewById(R.id.side_left_big_data).performClick();
        // Choosing another section finishes the current screen, and the next started activity is
        // the big-data screen.
        assertTrue(news.isFinishing());
        BigDataActivity bigData = Backend.next(news);

        // 右侧：未登录时提示登录，头像和我的评论都去登录
        assertEquals(View.VISIBLE, bigData.findViewById(R.id.side_right_user_info_login_remind).getVisibility());
        ShadowActivity shadow = shadowOf(bigData);
        bigData.findViewById(R.id.side_right_my_comment).performClick();
        // While logged out, "my comments" starts the login screen for a result.
        assertEquals(LoginActivity.class.getName(), screen(shadow.getNextStartedActivityForResult().intent));
        bigData.findViewById(R.id.side_right_user_info_icon).performClick();
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        // The avatar asks for login with request code 5000, and that request code is what the
        // result below is delivered under.
        assertEquals(5000, login.requestCode);
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        // The backend login is made before the result is delivered, so the logged-in state is in
        // place when the activity handles RESULT_OK and swaps the login reminder for the user's
        // name.
        shadow.receiveResult(login.intent, Activity.RESULT_OK, null);
        TextView trueName = bigData.findViewById(R.id.side_right_user_info_truename);
        assertEquals(View.VISIBLE, trueName.getVisibility());
        assertTrue(trueName.getText().length() > 0);
        assertEquals(View.GONE, bigData.findViewById(R.id.side_right_user_info_login_remind).getVisibility());

        // Once logged in, each right-side row opens its own screen directly instead of the login
        // screen.
        bigData.findViewById(R.id.side_right_user_info_icon).performClick();
        assertEquals(UserDetailActivity.class.getName(), screen(bigData));
        bigData.findViewById(R.id.side_right_my_comment).performClick();
        assertEquals(MyCommentActivity.class.getName(), screen(bigData));
        bigData.findViewById(R.id.side_right_my_favorite).performClick();
        assertEquals(MyFavoriteActivity.class.getName(), screen(bigData));
        bigData.findViewById(R.id.side_right_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), screen(bigData));
        bigData.findViewById(R.id.side_right_test).performClick();
        assertEquals(TestActivity.class.getName(), screen(bigData));

        // 左侧：当前栏目只收起抽屉，其余栏目换屏
        shadow.clearNextStartedActivities();
        // Earlier starts were cleared, so the assertNull sees only this click: choosing the
        // current section starts nothing.
        bigData.findViewById(R.id.side_left_big_data).performClick();
        assertNull(shadow.getNextStartedActivity());
        bigData.findViewById(R.id.side_left_news).performClick();
        assertEquals(NewsActivity.class.getName(), screen(bigData));
        assertTrue(bigData.isFinishing());
        // Each of these rows finishes its host, so a fresh NewsActivity is built for every pass,
        // and rows[i] must lead to screens[i].
        int[] rows = {R.id.side_left_topic, R.id.side_left_picture, R.id.side_left_dynamic};
        Class<?>[] screens = {TopicActivity.class, PicNewsActivity.class, DynamicActivity.class};
        for (int i = 0; i < rows.length; i++) {
            NewsActivity host = Robolectric.buildActivity(NewsActivity.class).setup().get();
            host.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), screen(host));
            assertTrue(host.isFinishing());
        }
    }

    @Test
    public void favouriteAddedListedAndOpened() {
        NewsWebActivity article = openTopicArticle();
        View more = article.findViewById(R.id.activity_news_web_title_more_btn);
        menu(more, "收藏");
        // Before the page has finished, "收藏" only gives a wait message and stores nothing.
        assertEquals("页面加载中，请稍后使用收藏功能！", ShadowToast.getTextOfLatestToast());
        // Marks the page as loaded with the topic row's title, after which adding succeeds.
        pageLoaded(article, articleTitle);
        menu(more, "收藏");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.add_to_fav_success), ShadowToast.getTextOfLatestToast());
        // Same intent but type 0: that screen's menu still offers "收藏", so the stored favourite
        // matches on type as well as on id.
        Intent sameIdOtherKind = new Intent(article.getIntent()).putExtra("type", 0); // a news article with the topic's id
        assertTrue(menuTitles(Robolectric.buildActivity(NewsWebActivity.class, sameIdOtherKind).setup().get(), R.id.activity_news_web_title_more_btn).contains("收藏"));

        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        news.findViewById(R.id.side_right_my_favorite).performClick();
        MyFavoriteActivity favourites = Backend.next(news);
        ListView list = favourites.findViewById(R.id.activity_my_favorite_list);
        // Exactly one favourite is listed, under the topic title, and tapping it reopens the
        // article with type 1 and the same url.
        assertEquals(1, list.getCount());
        assertEquals(articleTitle, rowText(list, 0, R.id.list_item_favorite_new_title_tv));
        tap(list, 0);
        Intent again = shadowOf(favourites).getNextStartedActivity();
        assertEquals(NewsWebActivity.class.getName(), screen(again));
        assertEquals(1, again.getIntExtra("type", -1));
        assertEquals(article.getIntent().getStringExtra("url"), again.getStringExtra("url"));
    }

    // ---- rules ----

    /** A row read before shows a grey title; a recycled row of an unread item is black again (W5). */
    @Test
    public void readMarksShownOnTopicAndBigDataRows() {
        TopicActivity topics = Robolectric.buildActivity(TopicActivity.class).setup().get();
        AdapterView<?> list = topics.findViewById(R.id.activity_topic_list);
        Backend.waitFor(() -> list.getCount() == 20);
        // Tapping row 0 marks it read, and the pull-down refresh rebinds the rows so the grey
        // title can show.
        tap(list, 0);
        pullDown(find(topics, PullToRefreshBase.class));
        Backend.waitFor(() -> titleColor(list, 0, null, R.id.list_item_topic_title) == GREY);
        // Only position 0 was read, so position 1 is unread for the recycled-row check.
        assertReusedRowBlack(list, R.id.list_item_topic_title);

        BigDataActivity bigData = Robolectric.buildActivity(BigDataActivity.class).setup().get();
        AdapterView<?> bdList = waitForList(bigData, R.id.fragment_bd_news_listView, 20);
        tap(bdList, 0);
        pullDown(find(bdList, PullToRefreshBase.class, true));
        Backend.waitFor(() -> titleColor(bdList, 0, null, R.id.list_item_bd_news_title) == GREY);
        assertReusedRowBlack(bdList, R.id.list_item_bd_news_title);

        ((ViewPager) bigData.findViewById(R.id.big_data_viewPager)).setCurrentItem(2);
        AdapterView<?> grid = waitForList(bigData, R.id.fragment_bd_book_gridView, 10);
        tap(grid, 0);
        pullDown(find(grid, PullToRefreshBase.class, true));
        Backend.waitFor(() -> titleColor(grid, 0, null, R.id.list_item_bd_book_tv) == GREY);
        assertReusedRowBlack(grid, R.id.list_item_bd_book_tv);
    }

    /** A failed load shows the cache and keeps the list bound, so later loads reach the screen (W1). */
    @Test
    public void failedLoadFallsBackToCacheAndLaterLoadsShow() {
        // The server is down before both screens are built, so their first loads fail; the test
        // goes on when both loading views are hidden.
        server.stop();
        TopicActivity topics = Robolectric.buildActivity(TopicActivity.class).setup().get();
        PicNewsActivity pics = Robolectric.buildActivity(PicNewsActivity.class).setup().get();
        Backend.waitFor(() -> !topics.findViewById(R.id.base_loading_view).isShown() && !pics.findViewById(R.id.base_loading_view).isShown());
        assertEquals("数据加载失败，请稍候重试！", ShadowToast.getTextOfLatestToast());
        server = Backend.start();
        AdapterView<?> topicList = topics.findViewById(R.id.activity_topic_list);
        AdapterView<?> picList = pics.findViewById(R.id.activity_pic_news_list);
        // After the restart, a pull-down on each must fill the lists with 20 topics and 10 albums,
        // which shows the lists are still bound to their adapters after the failure.
        pullDown(find(topicList, PullToRefreshBase.class, true));
        pullDown(find(picList, PullToRefreshBase.class, true));
        Backend.waitFor(() -> topicList.getCount() == 20 && picList.getCount() == 10);

        // 大数据列表和图书：刷新失败后显示缓存，恢复后上拉加载的条目要显示出来
        BigDataActivity bigData = Robolectric.buildActivity(BigDataActivity.class).setup().get();
        AdapterView<?> list = waitForList(bigData, R.id.fragment_bd_news_listView, 20);
        // Runs the same failure-then-recovery sequence on the news list, then on the book grid.
        failRefreshThenLoadMore(list, R.id.list_item_bd_news_title);
        ((ViewPager) bigData.findViewById(R.id.big_data_viewPager)).setCurrentItem(2);
        AdapterView<?> grid = waitForList(bigData, R.id.fragment_bd_book_gridView, 10);
        failRefreshThenLoadMore(grid, R.id.list_item_bd_book_tv);
    }

    /** Refresh fails (cache shown), then "load more" against the server again brings rows not shown before. */
    private void failRefreshThenLoadMore(AdapterView<?> list, int titleId) {
        PullToRefreshBase<?> pull = find(list, PullToRefreshBase.class, true);
        // Titles shown before the failure; the final check passes as soon as one shown title is
        // not among them.
        List<String> before = titles(list, titleId);
        server.stop();
        pullDown(pull);
        // The header's done text is taken as the sign that the failed refresh is over and the
        // cache is shown.
        Backend.waitFor(() -> pull.findViewById(R.id.pull_to_refresh_header_done_textview).isShown());
        server = Backend.start();
        pullUp(pull);
        // containsAll turns false once any current title is new, for example a 21st row brought by
        // the next page.
        Backend.waitFor(() -> !before.containsAll(titles(list, titleId)));
    }

    /** The gallery shows "n/N" with each picture's own title, or the album's for "默认标题"; no pictures: message and close. */
    @Test
    public void galleryPositionCountAndTitles() {
        PicNewsActivity pics = Robolectric.buildActivity(PicNewsActivity.class).setup().get();
        AdapterView<?> list = pics.findViewById(R.id.activity_pic_news_list);
        Backend.waitFor(() -> list.getCount() > 0);
        String album = rowText(list, 0, R.id.list_item_pic_news_title_tv);
        tap(list, 0);
        PicNewsDetailActivity gallery = Backend.next(pics);
        TextView page = gallery.findViewById(R.id.activity_pic_news_detail_bottom_page_tv);
        TextView title = gallery.findViewById(R.id.activity_pic_news_detail_bottom_title);
        TextView intro = gallery.findViewById(R.id.activity_pic_news_detail_bottom_intro_tv);
        Backend.waitFor(() -> page.getText().length() > 0);
        ViewPager pager = gallery.findViewById(R.id.activity_pic_news_detail_viewPager);
        // The first album has four pictures; picture 2 uses the default title, so the album title
        // shows in its place.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("1/4 图1", page.getText() + " " + title.getText());
        pager.setCurrentItem(1);
        assertEquals("2/4 " + album, page.getText() + " " + title.getText());
        // For that picture the intro starts with the album title followed by "。".
        assertTrue(intro.getText().toString().startsWith(album + "。"));
        pager.setCurrentItem(3);
        assertEquals("4/4 图4", page.getText() + " " + title.getText());
        assertEquals(album + " 图4", intro.getText().toString());

        // An id with no pictures must make the gallery show the network error toast and finish
        // itself.
        Intent none = new Intent(gallery.getIntent()).putExtra("newsId", 999999);
        PicNewsDetailActivity missing = Robolectric.buildActivity(PicNewsDetailActivity.class, none).setup().get();
        Backend.waitFor(missing::isFinishing);
        assertEquals("网络连接错误，请稍后重试！", ShadowToast.getTextOfLatestToast());
    }

    /** A favourite deleted from the list is gone there and the article's menu offers "收藏" again; one removed in the article leaves the list. */
    @Test
    public void deletedFavouriteGoneFromListAndArticleMenu() {
        int more = R.id.activity_news_web_title_more_btn;
        NewsWebActivity article = openTopicArticle();
        pageLoaded(article, articleTitle);
        menu(article.findViewById(more), "收藏");
        assertTrue(menuTitles(article, more).contains("取消收藏"));

        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // The favourite row belongs to the "me" tab's views, so idle(0) comes between the tab
        // click and the row's lookup.
        main.findViewById(R.id.activity_main_tab_me).performClick();
        idle(0);
        main.findViewById(R.id.fragment_main_me_my_favorite).performClick();
        MyFavoriteActivity favourites = Backend.next(main);
        ListView list = favourites.findViewById(R.id.activity_my_favorite_list);
        assertEquals(1, list.getCount());
        // The long press opens a dialog whose first item deletes the row; both the list and the
        // article's menu must then reflect the removal.
        longPress(list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 删除
        assertEquals(0, list.getCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        NewsWebActivity reopened = Robolectric.buildActivity(NewsWebActivity.class, article.getIntent()).setup().get();
        assertTrue(menuTitles(reopened, more).contains("收藏"));

        pageLoaded(reopened, articleTitle);
        menu(reopened.findViewById(more), "收藏");
        // Kept as a controller so the same list can be paused and resumed after the article
        // removes the favourite.
        ActivityController<MyFavoriteActivity> shown = Robolectric.buildActivity(MyFavoriteActivity.class).setup();
        ListView again = shown.get().findViewById(R.id.activity_my_favorite_list);
        assertEquals(1, again.getCount());
        menu(reopened.findViewById(more), "取消收藏");
        // No new activity is built: a pause and resume must be enough for the list to drop to 0.
        shown.pause().resume();
        assertEquals(0, again.getCount());
    }

    // ---- helpers (private to this class) ----

    private NewsWebActivity openTopicArticle() {
        // Opens the first topic row's article and records that row's title in articleTitle for the
        // callers.
        TopicActivity topics = Robolectric.buildActivity(TopicActivity.class).setup().get();
        AdapterView<?> list = topics.findViewById(R.id.activity_topic_list);
        Backend.waitFor(() -> list.getCount() > 0);
        tap(list, 0);
        NewsWebActivity article = Backend.next(topics);
        // rowText builds a fresh row from the adapter, so reading the title after the tap still
        // gives row 0.
        articleTitle = rowText(list, 0, R.id.list_item_topic_title);
        return article;
    }

    /** The WebView reports the page finished (Robolectric's WebView does not render). */
    private static void pageLoaded(NewsWebActivity article, String title) {
        WebView web = article.findViewById(R.id.activity_news_web_web_view);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The title comes first, then progress 100, the point at which the article counts as
        // loaded for the favourite menu.
        chrome.onReceivedTitle(web, title);
        chrome.onProgressChanged(web, 100);
    }

    /**
     * Waits until the view with the id exists, is shown and holds exactly count rows; a fragment
     * in a pager may not have created it yet, so null is checked first, and the view is looked up
     * again for the return value.
     */
    private static AdapterView<?> waitForList(Activity activity, int id, int count) {
        Backend.waitFor(() -> {
            View v = activity.findViewById(id);
            // A view with this id that is not an AdapterView makes the cast throw
            // ClassCastException.
            return v != null && v.isShown() && ((AdapterView<?>) v).getCount() == count;
        });
        return activity.findViewById(id);
    }

    /**
     * Taps a row without needing it on screen: a fresh row comes from getView with no recycled
     * view, and the position doubles as the row id.
     */
    private static void tap(AdapterView<?> list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
    }

    /**
     * Calls the long-click listener directly; on a list without one this throws
     * NullPointerException.
     */
    private static void longPress(AdapterView<?> list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
    }

    /**
     * Reads a text from a freshly built row rather than a visible child, so any position the
     * adapter holds can be read.
     */
    private static String rowText(AdapterView<?> list, int position, int textId) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    /**
     * Passing a recycled row as convertView checks that the adapter resets the colour when it
     * reuses a view; null gives a fresh row.
     */
    private static int titleColor(AdapterView<?> list, int position, View recycled, int textId) {
        View row = list.getAdapter().getView(position, recycled, list);
        return ((TextView) row.findViewById(textId)).getCurrentTextColor();
    }

    /**
     * Builds row 0, which must be grey as read, then hands that same view to getView for row 1,
     * which must come back black; a row that is only ever turned grey and never reset fails here.
     */
    private static void assertReusedRowBlack(AdapterView<?> list, int textId) {
        View readRow = list.getAdapter().getView(0, null, list);
        assertEquals(GREY, ((TextView) readRow.findViewById(textId)).getCurrentTextColor());
        assertEquals(BLACK, titleColor(list, 1, readRow, textId));
    }

    /**
     * Collects the title of every row from 0 to getCount() - 1; an empty list gives an empty
     * result.
     */
    private static List<String> titles(AdapterView<?> list, int textId) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(rowText(list, i, textId));
        }
        return titles;
    }

    /**
     * Opens the more menu and reads its item texts, then dismisses the popup so the next menu call
     * starts with none shown.
     */
    private static List<String> menuTitles(Activity activity, int moreBtn) {
        List<String> titles = texts(menu(activity.findViewById(moreBtn)));
        popup().dismiss();
        return titles;
    }

    /** Draws a few frames so that drawer slides run (Robolectric does not draw by itself). */
    private static void frames(Activity activity) {
        // The canvas matches the decor view's size; Bitmap.createBitmap throws
        // IllegalArgumentException if either side is 0, so the window must already be laid out.
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 40 draw passes, with idle(20) after each one.
        for (int i = 0; i < 40; i++) {
            root.draw(canvas);
            idle(20);
        }
    }

    /**
     * Searches down from the decor view, depth first in child order, and returns the first match.
     */
    private static <T extends View> T find(Activity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type, false);
    }

    /** The nearest view of the type: below {@code root}, or above it when {@code up}. */
    private static <T extends View> T find(View root, Class<T> type, boolean up) {
        if (up) {
            // Checks the start view itself first, then walks up through parents until one is not a
            // View, which happens at the top of the hierarchy.
            for (View v = root; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (type.isInstance(v)) return type.cast(v);
            }
            return null;
        }
        // Pre-order: a matching root wins over its children, so a wrapper that holds another
        // wrapper returns the outer one.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, false);
                if (found != null) return found;
            }
        }
        // Gives null when nothing matches, and callers pass the result on without checking it.
        return null;
    }
}
