/*
 * Drives the app's subscription, exchange-record, invite, discover-portal, in-app web page, share,
 * push and test screens under Robolectric, against the HTTP server that the Backend base class
 * runs in the `server` field. Each test builds activities directly or through the main tabs,
 * clicks views, and then polls with `Backend.waitFor` until the asynchronous network result shows
 * up. Results are read back from shadows: the next started intent, toasts, the last URL a WebView
 * loaded, the clipboard and logged messages. Logging in before a screen is built decides whether
 * its URLs carry the user id and token, so most tests log in first. Where a child screen reports
 * back, `deliver` runs only after the child has finished.
 */
package com.lanrotro.zxnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.lanrotro.zxnews.Activity.AdWebViewActivity;
import com.lanrotro.zxnews.Activity.ExchangeRecordActivity;
import com.lanrotro.zxnews.Activity.ExchangeRecordDetailActivity;
import com.lanrotro.zxnews.Activity.InviteActivity;
import com.lanrotro.zxnews.Activity.InviteUrlActivity;
import com.lanrotro.zxnews.Activity.LoginActivity;
import com.lanrotro.zxnews.Activity.MainTabActivity;
import com.lanrotro.zxnews.Activity.MyCommentActivity;
import com.lanrotro.zxnews.Activity.NewsActivity;
import com.lanrotro.zxnews.Activity.SubArticleWebViewActivity;
import com.lanrotro.zxnews.Activity.SubCommentWebActivity;
import com.lanrotro.zxnews.Activity.SubDetailActivity;
import com.lanrotro.zxnews.Activity.SubSquareActivity;
import com.lanrotro.zxnews.Activity.TestActivity;
import com.lanrotro.zxnews.Activity.WebViewActivity;
import com.lanrotro.zxnews.Activity.WelcomeActivity;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


/** J22–J24, J27–J29, J32–J35: subscriptions, exchange records, invites, discover, web pages, share, push, test screen. */
public class SubscriptionAndWebTest extends Backend {
    /**
     * Base of the discover portal. The discover tab loads it bare when logged out and with `uid`
     * and `tokey` appended when logged in; gift links from exchange records start with it too.
     */
    private static final String PORTAL = "https://app.newsportal.example";

    // ---- one test per job ----

    @Test
    public void readTabShowsMySubscriptionsAndRecommendedReading() {
        // Built while logged out, so the first assertion sees the login prompt rather than the
        // subscription list.
        MainTabActivity main = mainTab(R.id.activity_main_tab_read);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_my_subscription_login_layout).getVisibility());
        main.findViewById(R.id.fragment_my_subscription_login_view).performClick();
        // Clicking the prompt's view starts the login screen instead of logging in inline.
        assertEquals(LoginActivity.class.getName(), screen(main));

        // The tab already exists at this point, so the list can only fill through that reload, not
        // through the first load.
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD); // 登录广播让我的订阅重新加载
        ExpandableListView groups = main.findViewById(R.id.fragment_my_subscription_inner_expand_list_view);
        // The load is asynchronous, so the group count is polled until both followed accounts
        // arrive.
        Backend.waitFor(() -> groups.getExpandableListAdapter().getGroupCount() == 2);
        assertTrue(joined(groups).contains("中兴新闻") && joined(groups).contains("蓝天科技"));
        // Passing a null view and flat position 0 hits the first group header, which opens that
        // account's detail screen.
        groups.performItemClick(null, 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(SubDetailActivity.class.getName(), screen(detail));
        assertEquals(3, detail.getIntExtra("id", -1)); // 最新订阅的蓝天科技在前
        groups.performItemClick(null, 1, 0); // 第一个订阅号的第一篇文章
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("url").contains("a=details"));
        // `getChildView` builds a detached row for group 0, child 0, so its share icon can be
        // clicked without scrolling the real list.
        groups.getExpandableListAdapter().getChildView(0, 0, false, null, groups).findViewById(R.id.list_item_sub_share_img).performClick();
        // The share board is a popup, and each target button ends in a chooser intent that
        // `shared` unwraps.
        popup().getContentView().findViewById(R.id.btn_weixin).performClick();
        assertTrue(shared(main).contains("a=details&id="));

        main.findViewById(R.id.fragment_main_read_tab_recommend_tv).performClick();
        // The pull-to-refresh wrapper holds the real ListView, whose adapter also counts a footer
        // loading row, so more than one row means at least one article arrived.
        ListView recommend = ((PullToRefreshListView) main.findViewById(R.id.fragment_recommend_read_pull_list_view)).getRefreshableView();
        Backend.waitFor(() -> recommend.getAdapter().getCount() > 1);
        assertTrue(joined(recommend).contains("科技前沿")); // 来源订阅号名
        scrollLoad(recommend); // 推荐只有置顶文章，第 2 页为空
        Backend.waitFor(() -> ShadowToast.showedToast("没有更多数据了"));
        // Flat position 0 is the first recommended article, and it opens the subscription article
        // web screen.
        recommend.performItemClick(null, 0, 0);
        assertEquals(SubArticleWebViewActivity.class.getName(), screen(main));
    }

    /**
     * After an empty "load more" the list must still reload its first page when a login broadcast
     * arrives, rather than staying on the exhausted page.
     */
    @Test
    public void mySubscriptionsReloadTheirFirstPageAfterAnEmptyLoadMore() {
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        MainTabActivity main = mainTab(R.id.activity_main_tab_read);
        ExpandableListView groups = main.findViewById(R.id.fragment_my_subscription_inner_expand_list_view);
        Backend.waitFor(() -> groups.getExpandableListAdapter().getGroupCount() == 2);
        pullUp(groups); // 两个订阅号：第 2 页为空
        Backend.waitFor(() -> ShadowToast.showedToast("没有更多数据了"));
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD); // 登录广播：重新加载
        // Requiring `isShown` as well as two groups means a reload that left the list hidden still
        // fails the test.
        Backend.waitFor(() -> groups.isShown() && groups.getExpandableListAdapter().getGroupCount() == 2);
    }

    /**
     * Following from the account detail screen must show up in the square after it reloads and in
     * the read tab's list after the square closes.
     */
    @Test
    public void squareAndDetailSubscribeAndTheReadTabFollows() {
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        MainTabActivity main = mainTab(R.id.activity_main_tab_read);
        ExpandableListView mine = main.findViewById(R.id.fragment_my_subscription_inner_expand_list_view);
        // The test waits for the two existing subscriptions first, so the later count of three
        // comes from the new one alone.
        Backend.waitFor(() -> mine.getExpandableListAdapter().getGroupCount() == 2);

        // `square` waits until the first category's two accounts are loaded.
        SubSquareActivity square = square(main);
        ListView kinds = square.findViewById(R.id.activity_sub_square_group_list);
        ListView accounts = square.findViewById(R.id.activity_sub_square_item_list);
        // Category rows in server order, joined by `|`.
        assertEquals("媒体|企业|个人", joined(kinds));
        // Each account row reads name, follower count and button label; a followed account shows
        // the unsubscribe label.
        assertTrue(joined(accounts).startsWith("中兴新闻|1202|退订|科技前沿|1051|订阅"));
        // Selecting the second category swaps the account list without a network wait, so the
        // check on the next line runs at once.
        kinds.performItemClick(null, 1, 1); // 企业
        assertTrue(joined(accounts).startsWith("蓝天科技"));
        accounts.performItemClick(null, 1, 1); // 华夏银行

        // `Backend.next` hands back the detail screen that the square just started.
        SubDetailActivity detail = Backend.next(square);
        TextView state = detail.findViewById(R.id.activity_sub_detail_sub_state_tv);
        // Waiting for the subscribe label shows that the detail page has loaded and that the
        // account is not yet followed.
        Backend.waitFor(() -> "订阅".contentEquals(state.getText()));
        assertEquals("华夏银行", ((TextView) detail.findViewById(R.id.activity_sub_detail_name_tv)).getText().toString());
        detail.findViewById(R.id.activity_sub_detail_sub_btn).performClick();
        Backend.waitFor(() -> "退订".contentEquals(state.getText()));
        // The points toast is part of a successful subscribe.
        assertTrue(ShadowToast.showedToast("订阅，积分+2"));

        // The back button finishes the detail screen, which `deliver` requires.
        detail.findViewById(R.id.activity_sub_detail_back_btn).performClick();
        deliver(square, detail); // 广场重新加载
        Backend.waitFor(() -> joined(accounts).startsWith("中兴新闻"));
        // After the reload the selection returns to the first category, so its indicator view on
        // row 0 is visible.
        assertEquals(View.VISIBLE, kinds.getAdapter().getView(0, null, kinds).findViewById(R.id.list_item_sub_square_group_slid_view).getVisibility());
        kinds.performItemClick(null, 1, 1);
        // The newly followed account now shows its updated count and the unsubscribe label.
        assertTrue(joined(accounts).contains("华夏银行|751|退订"));
        square.onBackPressed();
        deliver(main, square); // 我的订阅随之刷新
        // The read tab's list refreshes after a short delay, so three groups are polled for.
        Backend.waitFor(() -> mine.getExpandableListAdapter().getGroupCount() == 3);
        assertTrue(joined(mine).contains("华夏银行"));
    }

    /** Logging in from the square's 订阅 button shows the accounts already followed as followed. */
    @Test
    public void squareAfterLoginShowsFollowedAccounts() {
        // Built while logged out, so no account shows as followed yet.
        SubSquareActivity square = Robolectric.buildActivity(SubSquareActivity.class).setup().get();
        ListView accounts = square.findViewById(R.id.activity_sub_square_item_list);
        Backend.waitFor(() -> joined(accounts).startsWith("中兴新闻|1202|订阅"));
        // Row 0's button needs a login, so it starts the login screen for a result instead of
        // subscribing.
        operate(accounts, 0);
        // The request is kept so its intent can be fed back with the result.
        ShadowActivity.IntentForResult login = shadowOf(square).getNextStartedActivityForResult();
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        // Returning `RESULT_OK` to that request makes the square reload with the user's follow
        // state.
        shadowOf(square).receiveResult(login.intent, Activity.RESULT_OK, null);
        Backend.waitFor(() -> joined(accounts).startsWith("中兴新闻|1202|退订"));
    }

    /** After a failed "load more" of an account's articles the next one asks for the same page again. */
    @Test
    public void accountArticlesLoadMoreAfterAFailure() {
        // Opens account 1's article list directly, without going through the square.
        SubDetailActivity detail = Robolectric.buildActivity(SubDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SubDetailActivity.class).putExtra("id", 1)).setup().get();
        ListView list = ((PullToRefreshListView) detail.findViewById(R.id.activity_sub_detail_pull_list_view)).getRefreshableView();
        // More than 20 rows means the first page has loaded.
        Backend.waitFor(() -> list.getAdapter().getCount() > 20);
        // Stopping the server makes the next page request fail.
        server.stop();
        scrollLoad(list);
        Backend.waitFor(() -> ShadowToast.showedToast("加载数据失败，请重试！"));
        // A fresh server is assigned back to the shared field so later requests and other tests
        // reach it.
        server = Backend.start();
        // The same page is asked for again; an exact count of 26 shows its articles arrived once
        // and nothing was skipped or doubled.
        scrollLoad(list);
        Backend.waitFor(() -> list.getAdapter().getCount() == 26); // 25 篇 + 底部加载栏
    }

    /**
     * Walks one subscription article from its list through commenting, the extra menu entry, font
     * size and the separate comment page.
     */
    @Test
    public void subscriptionArticleCommentsAndItsCommentPage() throws Exception {
        // Logged in first, so the article URL carries the token checked below.
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        SubDetailActivity detail = Robolectric.buildActivity(SubDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SubDetailActivity.class).putExtra("id", 1)).setup().get();
        ListView list = ((PullToRefreshListView) detail.findViewById(R.id.activity_sub_detail_pull_list_view)).getRefreshableView();
        Backend.waitFor(() -> list.getAdapter().getCount() > 20);
        scrollLoad(list); // 25 篇：第 2 页接上
        Backend.waitFor(() -> list.getAdapter().getCount() == 26); // 25 篇 + 底部加载栏
        // The first article opens in the subscription article web screen.
        list.performItemClick(null, 0, 0);
        SubArticleWebViewActivity article = Backend.next(detail);
        WebView web = article.findViewById(R.id.activity_news_web_web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("&tokey="));

        TextView count = article.findViewById(R.id.activity_news_web_title_comment_tv);
        // `message` takes the page's first "info" message from the served HTML, and `js` calls the
        // `sendMessage` bridge with it, which sets the comment count label.
        js(web, "sendMessage", message(web, "info"));
        assertEquals("1评论", count.getText().toString());
        ((EditText) article.findViewById(R.id.activity_news_web_comment_edit)).setText("写得好");
        article.findViewById(R.id.activity_news_web_send_btn).performClick();
        // An emptied edit box is the sign that the comment was sent and accepted.
        Backend.waitFor(() -> ((EditText) article.findViewById(R.id.activity_news_web_comment_edit)).length() == 0);
        js(web, "sendMessage", message(web, "info")); // 重新加载的页面报告新的评论数
        assertEquals("2评论", count.getText().toString());

        // Marks the page as fully loaded, after which the page reports which account it belongs
        // to.
        loaded(web);
        View more = article.findViewById(R.id.activity_news_web_title_more_btn);
        // Each poll opens the menu and then dismisses it, so every attempt reads a fresh popup and
        // none is left open after the wait.
        Backend.waitFor(() -> { // returnSubscribeId 回来后菜单多出"查看订阅号"
            boolean has = joined(menu(more)).equals("分享|字体大小|查看订阅号");
            popup().dismiss();
            return has;
        });
        menu(more, "查看订阅号");
        // "View account" opens account 1's detail screen through its id extra.
        assertEquals(1, shadowOf(article).getNextStartedActivity().getIntExtra("id", -1));
        menu(more, "字体大小");
        // Item 0 of the font-size dialog is the largest setting, which maps to a text zoom of 200.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(200, web.getSettings().getTextZoom()); // 最大

        article.findViewById(R.id.activity_news_web_title_comment_btn).performClick();
        SubCommentWebActivity comments = Backend.next(article);
        WebView page = comments.findViewById(R.id.activity_comment_web_web_view);
        // The comment page URL ends with the article's `newsId` from the article screen's own
        // intent.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/mobile/comment/index/id/" + article.getIntent().getIntExtra("newsId", 0)));
        // `html` fetches the page's URL again from the server, so the new comment must have been
        // stored there.
        assertTrue(html(page).contains("写得好"));
    }

    // 订阅文章里的站外链接原样交给系统浏览器，不带 tokey，本页不动
    @Test
    public void outsideLinkInASubscriptionArticleGoesOutWithoutTheToken() throws Exception {
        // Logged in, so the article has a token that must not be passed to the outside link.
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        SubArticleWebViewActivity article = article(articleWithComment());
        WebView web = article.findViewById(R.id.activity_news_web_web_view);
        // `outsideLink` runs the shared outside-link checks on this screen and its WebView.
        outsideLink(article, web);
    }

    /** A reply asked for on the page's own thread opens the reply box; links to other sites go to the browser,
     *  a chat link with no app for it leaves the page as it is. */
    @Test
    public void subscriptionCommentReplyFromThePageThreadAndOutsideLinks() throws Exception {
        // Logged in, so the reply can be posted.
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        SubCommentWebActivity comments = Robolectric.buildActivity(SubCommentWebActivity.class,
                new Intent().putExtra("newsId", articleWithComment()).putExtra("newsShowType", 3)).setup().get();
        WebView page = comments.findViewById(R.id.activity_comment_web_web_view);
        // The reply request comes in on the page's own thread rather than the main thread, and
        // must still open the dialog.
        jsOnPageThread(page, "sendMessage", message(page, "1"));
        // Fills in the reply dialog and confirms it.
        typeInDialog("同意楼上");
        Backend.waitFor(() -> ShadowToast.showedToast("评论成功"));

        WebViewClient client = shadowOf(page).getWebViewClient();
        // A link to another site is asked for through the page's WebViewClient.
        client.shouldOverrideUrlLoading(page, "http://other.example/a.html");
        // The same URL is started as a data intent for the system.
        assertEquals("http://other.example/a.html", shadowOf(comments).getNextStartedActivity().getDataString());
        // The comment page itself stays where it was.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/mobile/comment/index/id/"));
        // With activity checking on, Robolectric throws when a started intent resolves to no
        // activity, which is the case for the chat link that follows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(page, "mqqwpa://im/chat");
        // The screen survives the failed start instead of finishing.
        assertFalse(comments.isFinishing());
    }

    @Test
    public void exchangeRecordsAndDetailFromTheMeTab() {
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        MainTabActivity main = mainTab(R.id.activity_main_tab_me);
        main.findViewById(R.id.fragment_main_me_exchange_record).performClick();
        ExchangeRecordActivity records = Backend.next(main);
        ListView list = ((PullToRefreshListView) records.findViewById(R.id.activity_exchange_record_pull_list_view)).getRefreshableView();
        Backend.waitFor(() -> list.getAdapter().getCount() == 4); // 3 条 + 底部加载栏
        // The balance and total spent come from the records response.
        assertEquals("865", text(records, R.id.activity_exchange_record_overage));
        assertEquals("1000", text(records, R.id.activity_exchange_record_cost));
        assertTrue(joined(list).startsWith("电影票"));

        // Row 0 is the first record and opens its detail screen.
        list.performItemClick(null, 0, 0);
        ExchangeRecordDetailActivity detail = Backend.next(records);
        Backend.waitFor(() -> "电影票".equals(text(detail, R.id.activity_exchange_record_detail_info_name_tv)));
        assertEquals("-200", text(detail, R.id.activity_exchange_record_detail_score_tv));
        // The extra-info layout lists delivery fields as label and value pairs.
        assertTrue(joined(detail.findViewById(R.id.activity_exchange_record_detail_more_info_layout)).contains("收货人|张"));
        detail.findViewById(R.id.activity_exchange_record_detail_info_layout).performClick();
        // Tapping the item block opens its gift page under the portal.
        assertTrue(shadowOf(detail).getNextStartedActivity().getStringExtra("url").startsWith(PORTAL + "/gift/"));
    }

    /** With no records at all the pull-down refresh still closes. */
    @Test
    public void noExchangeRecordsRefreshCloses() {
        // Logs in as an account with no exchange records.
        Backend.logIn("13900139000", Backend.PASSWORD);
        ExchangeRecordActivity records = Robolectric.buildActivity(ExchangeRecordActivity.class).setup().get();
        PullToRefreshListView pull = records.findViewById(R.id.activity_exchange_record_pull_list_view);
        // A total of "0" shows the empty response has been handled.
        Backend.waitFor(() -> "0".equals(text(records, R.id.activity_exchange_record_cost)));
        pullDown(pull);
        // The header's done text appears only once the refresh has finished, so an empty result
        // must still end it.
        Backend.waitFor(() -> pull.findViewById(R.id.pull_to_refresh_header_done_textview).isShown());
    }

    @Test
    public void invitesFromTheMeTabAndTheRecommendScreen() throws Exception {
        // Logged in, so the invite link and QR code belong to this user.
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        MainTabActivity main = mainTab(R.id.activity_main_tab_me);
        main.findViewById(R.id.fragment_main_me_invite).performClick();
        InviteUrlActivity invite = Backend.next(main);
        String link = "http://news.site.example/yaoqing/338291?from=zxxw";
        // The link arrives asynchronously and is polled for.
        Backend.waitFor(() -> link.equals(text(invite, R.id.activity_me_invite_url_tv)));
        ImageView qr = invite.findViewById(R.id.activity_me_invite_url_2d_code_img);
        Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // The QR bitmap is generated at 400 pixels wide.
        assertEquals(400, code.getWidth());
        // A long press opens a dialog with copy and save buttons.
        qr.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_copy).performClick();
        // The copy lands after one looper pass.
        idle(0);
        assertEquals(link, clipboard());
        qr.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
        // Saving reports the file location through a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片已保存至"));
        invite.findViewById(R.id.activity_me_invite_url_send_sms_btn).performClick();
        Intent sms = shadowOf(invite).getNextStartedActivity();
        // The SMS intent has an empty `smsto:` recipient and a body that ends with the link.
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith(link));
        invite.findViewById(R.id.activity_me_invite_url_open_btn).performClick();
        // Opening the link hands it to an in-app web page through the `url` extra.
        assertEquals(link, shadowOf(invite).getNextStartedActivity().getStringExtra("url"));
        invite.findViewById(R.id.activity_me_invite_url_share_btn).performClick();
        popup().getContentView().findViewById(R.id.btn_weixin).performClick();
        assertTrue(shared(invite).endsWith(link));

        // The recommend screen is built on its own and reuses the logged-in user.
        InviteActivity recommend = Robolectric.buildActivity(InviteActivity.class).setup().get();
        // A score of 20 shows that screen's data has loaded.
        Backend.waitFor(() -> "20".equals(text(recommend, R.id.activity_invite_score)));
        recommend.findViewById(R.id.activity_invite_qq).performClick();
        // This screen shares the link without the `from` query.
        assertTrue(shared(recommend).endsWith("http://news.site.example/yaoqing/338291"));
        recommend.findViewById(R.id.activity_invite_sms).performClick();
        assertTrue(shadowOf(recommend).getNextStartedActivity().getStringExtra("sms_body").contains("邀请您使用"));
        // The scan button shows the QR code in a dialog.
        recommend.findViewById(R.id.activity_invite_saomiao).performClick();
        ImageView dialogCode = ShadowDialog.getLatestDialog().findViewById(R.id.activity_two_d_code_img);
        assertNotNull(((BitmapDrawable) dialogCode.getDrawable()).getBitmap());
    }

    /**
     * The portal reloads with login parameters after login, pulling to refresh works except on the
     * game page, downloads go to the system, and back returns home.
     */
    @Test
    public void discoverPortalFollowsLoginAndPullsExceptOnGames() {
        MainTabActivity main = mainTab(R.id.activity_main_tab_discover);
        // `discoverWeb` digs the WebView out of the tab's content layout.
        WebView web = discoverWeb(main);
        // Logged out, the portal loads with no parameters.
        assertEquals(PORTAL, shadowOf(web).getLastLoadedUrl());
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        // Read after login, since the token is issued by it.
        String token = MyApplication.getInstance().getCurrentUser().getTokey();
        web = discoverWeb(main); // 登录后重建页面
        // The reloaded portal URL carries both uid and token.
        assertEquals(PORTAL + "/?uid=338291&tokey=" + token, shadowOf(web).getLastLoadedUrl());

        View progress = main.findViewById(R.id.fragment_main_discover_progressbar);
        // The page must count as loaded before a pull can start a reload.
        loaded(web);
        pullDown((View) web.getParent());
        // The progress bar turning visible is the sign that the pull started a reload.
        assertEquals(View.VISIBLE, progress.getVisibility()); // 下拉后重新加载

        // Navigates the portal to its game section through the client.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PORTAL + "/game");
        loaded(web);
        View back = main.findViewById(R.id.fragment_main_discover_title_back);
        // Any page below the portal home shows the back button.
        assertEquals(View.VISIBLE, back.getVisibility());
        pullDown((View) web.getParent());
        assertEquals(View.GONE, progress.getVisibility()); // 游戏页不能下拉刷新
        // An APK download is passed on as a view intent instead of being fetched by the WebView.
        shadowOf(web).getDownloadListener().onDownloadStart(PORTAL + "/app.apk", "", "", "application/vnd.android.package-archive", 1);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction()); // 下载交给系统
        back.performClick(); // 页面没有可后退的历史：回到门户首页
        assertEquals(PORTAL + "/?uid=338291&tokey=" + token, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, back.getVisibility());
    }

    /**
     * Links to other sites leave the portal for the system, and a chat link with no handler is
     * dropped.
     */
    @Test
    public void discoverHandsOutsideLinksToTheSystem() {
        MainTabActivity main = mainTab(R.id.activity_main_tab_discover);
        WebView web = discoverWeb(main);
        // A link to another site goes through the client like any portal link.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/page");
        assertEquals(PORTAL, shadowOf(web).getLastLoadedUrl()); // 外站页面不在带 local_obj 的门户里打开
        assertEquals("http://other.example/page", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // 没有装 QQ
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mqqwpa://im/chat?uin=12345");
        // The failed chat link leaves the portal URL unchanged and does not crash.
        assertEquals(PORTAL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void webPageAddsLoginParameters() {
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        String token = MyApplication.getInstance().getCurrentUser().getTokey();
        // `false` for `go_to_main`, so closing the page does not route back to the main tab.
        WebViewActivity page = webPage("积分规则", "http://news.site.example/jifenguize", false);
        WebView web = page.findViewById(R.id.activity_webView_web_view);
        // The original URL has no query, so the login parameters start with `?`.
        assertEquals("http://news.site.example/jifenguize?m_auto_login=1&m_from_uid=338291&tokey=" + token, shadowOf(web).getLastLoadedUrl());
        assertEquals("积分规则", text(page, R.id.title_bar_text));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://news.site.example/user/770726");
        // A same-site link followed inside the page gets only the token.
        assertEquals("http://news.site.example/user/770726?tokey=" + token, shadowOf(web).getLastLoadedUrl());
        menu(page.findViewById(R.id.title_bar_right_first_btn), "字体大小");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Font item 2 maps to a text zoom of 75.
        assertEquals(75, web.getSettings().getTextZoom());
        js(web, "createCopy", "页面里选中的文字"); // W6
        idle(0);
        // The bridge's copy call puts the selected text on the clipboard.
        assertEquals("页面里选中的文字", clipboard());
    }

    // 站外链接原样交给系统浏览器（不带登录参数），本页不动；没有应用能打开的电话链接什么也不做（网页和广告页）
    @Test
    public void outsideLinksGoToTheBrowserAsTheyAre() {
        // Logged in, so the test covers whether login parameters are kept off outside links.
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        // The ad screen uses the same WebView id as the ordinary web page, so one loop covers
        // both.
        Activity ad = Robolectric.buildActivity(AdWebViewActivity.class,
                new Intent().putExtra("title", "广告").putExtra("url", "http://news.site.example/ad/1.html")).setup().get();
        for (Activity screen : new Activity[]{webPage("积分规则", "http://news.site.example/jifenguize", false), ad}) {
            WebView web = screen.findViewById(R.id.activity_webView_web_view);
            outsideLink(screen, web);
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // 没有能打电话的应用
            // With no app able to handle a `tel:` link, the screen must survive the failed start.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086");
            // Turns checking back off so the next round and later starts behave normally.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void shareBoardHandsTheTargetToTheSendIntent() {
        MainTabActivity main = mainTab(R.id.activity_main_tab_read);
        main.findViewById(R.id.fragment_main_read_tab_recommend_tv).performClick();
        ListView recommend = ((PullToRefreshListView) main.findViewById(R.id.fragment_recommend_read_pull_list_view)).getRefreshableView();
        Backend.waitFor(() -> recommend.getAdapter().getCount() > 1);
        // A detached row built from the adapter, whose share icon is clicked directly.
        View row = recommend.getAdapter().getView(0, null, recommend);
        String title = ((TextView) row.findViewById(R.id.list_item_sub_title)).getText().toString();
        row.findViewById(R.id.list_item_sub_share_img).performClick();
        popup().getContentView().findViewById(R.id.btn_txwb).performClick();
        String text = shared(main);
        // Shared text begins with the article title and carries the article's details link.
        assertTrue(text.startsWith(title) && text.contains("a=details&id="));
        row.findViewById(R.id.list_item_sub_share_img).performClick();
        // Cancel only closes the board.
        popup().getContentView().findViewById(R.id.btn_cancel).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(popup().isShowing());
    }

    @Test
    public void pushOnAtStartAndNotificationScreensReturnToMain() {
        // Setting up the welcome screen alone turns push on.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertTrue(PushManager.getInstance().isPushTurnedOn());
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        // The same notification extras are reused for every screen below.
        Intent push = new Intent().putExtra("go_to_main", true).putExtra("url", "http://news.site.example/jifenguize")
                .putExtra("newsId", 1).putExtra("title", "通知");
        ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class).setup();
        // Clears intents queued by earlier setup, so the next checks see only starts made while
        // closing.
        drainStarted();
        Activity opened = closed(WebViewActivity.class, push);
        // While the main tab is alive, closing the pushed screen starts nothing.
        assertNull(shadowOf(opened).getNextStartedActivity()); // 主界面还在
        // Destroying the main tab makes each later close route back to it.
        main.pause().stop().destroy();
        for (Class<? extends Activity> screen : new Class[]{WebViewActivity.class, SubArticleWebViewActivity.class, MyCommentActivity.class}) {
            opened = closed(screen, push);
            // The message argument names the screen when an assertion fails.
            assertEquals(screen.getSimpleName(), MainTabActivity.class.getName(), screen(opened));
        }
    }

    @Test
    public void testScreenFromTheDrawerMakesItsCalls() {
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        // The right title button opens the drawer that holds the test entry.
        news.findViewById(R.id.base_drawer_title_right_btn).performClick();
        news.findViewById(R.id.side_right_test).performClick();
        TestActivity test = Backend.next(news);
        for (int button : new int[]{R.id.test_btn1, R.id.test_btn2, R.id.test_btn3, R.id.test_btn4, R.id.test_btn5, R.id.test_btn6}) {
            test.findViewById(button).performClick();
        }
        // Counts log lines under the screen's tag that contain "onSuccess" until six are seen.
        Backend.waitFor(() -> ShadowLog.getLogsForTag("TestActivity").stream().filter(l -> l.msg.contains("onSuccess")).count() == 6);
    }

    // ---- rules ----

    @Test
    public void subscribeThenCancelRestoresCountsAndMembership() {
        // Subscribing and then unsubscribing brings back the follower count, the label and the
        // read tab's membership, whether done from the square or from the detail screen.
        MainTabActivity main = mainTab(R.id.activity_main_tab_read);
        ExpandableListView mine = main.findViewById(R.id.fragment_my_subscription_inner_expand_list_view);
        SubSquareActivity square = square(main);
        ListView accounts = square.findViewById(R.id.activity_sub_square_item_list);
        assertTrue(joined(accounts).contains("科技前沿|1051|订阅"));
        operate(accounts, 1); // 未登录：提示并去登录
        assertTrue(ShadowToast.showedToast("请先登录"));
        // Peeked, not taken, so the login intent stays queued and can be fed back with its result.
        Intent login = shadowOf(square).peekNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), screen(login));
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        shadowOf(square).receiveResult(login, Activity.RESULT_OK, null);
        // Clears earlier toasts so the checks after the loop see only the loop's toasts.
        ShadowToast.reset();

        // 每日订阅积分 5 次后用完；之后订阅只提示服务器消息，不提示"登录成功"（W4）
        for (int round = 1; round <= 6; round++) {
            // Each round subscribes and then unsubscribes the second account, waiting for each
            // label to change.
            operate(accounts, 1);
            Backend.waitFor(() -> joined(accounts).contains("科技前沿|1051|退订"));
            operate(accounts, 1);
            Backend.waitFor(() -> joined(accounts).contains("科技前沿|1051|订阅"));
        }
        // At least one round earned the points toast.
        assertTrue(ShadowToast.showedToast("订阅，积分+2"));
        // The last action was an unsubscribe, so its toast is the latest.
        assertEquals("已取消订阅", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.showedToast("登录成功"));

        // Leaves the account followed so the read tab gains it.
        operate(accounts, 1);
        Backend.waitFor(() -> joined(accounts).contains("科技前沿|1051|退订"));
        square.onBackPressed();
        deliver(main, square);
        // The read tab refreshes after `deliver` and shows the third group.
        Backend.waitFor(() -> mine.getExpandableListAdapter().getGroupCount() == 3 && joined(mine).contains("科技前沿"));

        square = square(main); // 再从详情页退订
        ListView again = square.findViewById(R.id.activity_sub_square_item_list);
        // Position 1 is the second account of the first category.
        again.performItemClick(null, 1, 1);
        SubDetailActivity detail = Backend.next(square);
        // The detail screen shows one more follower than the 1051 the square showed before
        // subscribing.
        Backend.waitFor(() -> "1052".equals(text(detail, R.id.activity_sub_detail_num_tv)));
        assertEquals("退订", text(detail, R.id.activity_sub_detail_sub_state_tv));
        detail.findViewById(R.id.activity_sub_detail_sub_btn).performClick();
        Backend.waitFor(() -> "订阅".equals(text(detail, R.id.activity_sub_detail_sub_state_tv)));
        // Going back finishes the detail screen so `deliver` can pass its result on.
        detail.onBackPressed();
        deliver(square, detail);
        Backend.waitFor(() -> joined(again).contains("科技前沿|1051|订阅")); // 人数与状态都回到订阅前
        square.onBackPressed();
        deliver(main, square);
        // The read tab drops back to two groups without the account.
        Backend.waitFor(() -> mine.getExpandableListAdapter().getGroupCount() == 2 && !joined(mine).contains("科技前沿"));
    }

    @Test
    public void theTokenNeverLeavesInASharedLink() throws Exception {
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        String token = MyApplication.getInstance().getCurrentUser().getTokey();
        WebViewActivity page = webPage("邀请注册", "http://news.site.example/yaoqing/338291?from=zxxw", false);
        WebView web = page.findViewById(R.id.activity_webView_web_view);
        // The share entry is used only after the page has loaded.
        loaded(web);
        menu(page.findViewById(R.id.title_bar_right_first_btn), "分享");
        popup().getContentView().findViewById(R.id.btn_weibo).performClick();
        String text = shared(page);
        // Shares the page's own URL without the login parameters added when it was loaded.
        assertTrue(text, text.endsWith("http://news.site.example/yaoqing/338291?from=zxxw"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://news.site.example/user/338291");
        loaded(web);
        menu(page.findViewById(R.id.title_bar_right_first_btn), "分享");
        popup().getContentView().findViewById(R.id.btn_email).performClick();
        // A link followed inside the page is shared as its plain URL.
        assertTrue(shared(page).endsWith("http://news.site.example/user/338291"));

        int id = articleWithComment();
        SubArticleWebViewActivity article = article(id);
        WebView articleWeb = article.findViewById(R.id.activity_news_web_web_view);
        // Loaded with the token, which must not reach the shared text.
        assertTrue(shadowOf(articleWeb).getLastLoadedUrl().endsWith("&tokey=" + token));
        loaded(articleWeb);
        menu(article.findViewById(R.id.activity_news_web_title_more_btn), "分享");
        popup().getContentView().findViewById(R.id.btn_qq).performClick();
        text = shared(article);
        // The shared article link ends with the details id and the user id instead.
        assertTrue(text, text.endsWith("a=details&id=" + id + "&uid=338291"));
        assertFalse(text.contains(token));
    }

    @Test
    public void pageMessagesReachTheScreens() throws Exception {
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        MainTabActivity main = mainTab(R.id.activity_main_tab_discover);
        WebView portal = discoverWeb(main);
        // An "exchange_record" message from the portal opens the records screen.
        js(portal, "sendMessage", message(portal, "exchange_record"));
        assertEquals(ExchangeRecordActivity.class.getName(), screen(main));

        SubArticleWebViewActivity article = article(articleWithComment());
        WebView web = article.findViewById(R.id.activity_news_web_web_view);
        // The article page handles the same message the same way.
        js(web, "sendMessage", message(web, "exchange_record"));
        assertEquals(ExchangeRecordActivity.class.getName(), screen(article));
        js(web, "sendMessage", message(web, "info"));
        // An "info" message shows the bottom comment bar and sets the count label.
        assertEquals(View.VISIBLE, article.findViewById(R.id.activity_news_web_bottom_bar).getVisibility());
        assertTrue(text(article, R.id.activity_news_web_title_comment_tv).endsWith("评论"));

        // 评论页：回复某条评论，复制评论，打开作者主页
        SubCommentWebActivity comments = Robolectric.buildActivity(SubCommentWebActivity.class,
                new Intent().putExtra("newsId", articleWithComment()).putExtra("newsShowType", 3)).setup().get();
        // Comment page for the article's comments, opened directly.
        WebView page = comments.findViewById(R.id.activity_comment_web_web_view);
        // The "0" message's `data` is the comment text that a copy places on the clipboard, so it
        // marks the parent comment.
        String parent = new JSONObject(message(page, "0")).getString("data");
        // A "1" message asks to reply and opens the edit dialog.
        js(page, "sendMessage", message(page, "1"));
        Dialog reply = ShadowDialog.getLatestDialog();
        ((EditText) reply.findViewById(R.id.dialog_edit_edit_tv)).setText("同意楼上");
        reply.findViewById(R.id.dialog_edit_ok_btn).performClick();
        Backend.waitFor(() -> ShadowToast.showedToast("评论成功"));
        String html = html(page);
        assertTrue(html.indexOf(parent) < html.indexOf("同意楼上")); // 回复排在楼主之下；新的顶层评论会排在最前
        js(page, "sendMessage", message(page, "0"));
        assertEquals(parent, clipboard());
        // A "2" message opens the author's page in an in-app web screen with an http URL.
        js(page, "sendMessage", message(page, "2"));
        assertTrue(shadowOf(comments).getNextStartedActivity().getStringExtra("url").startsWith("http://"));
    }

    @Test
    public void loggedOutRecordsAndInvitesAskForLogin() {
        MainTabActivity main = mainTab(R.id.activity_main_tab_me);
        // Logged out, the records entry opens login.
        main.findViewById(R.id.fragment_main_me_exchange_record).performClick();
        assertEquals(LoginActivity.class.getName(), screen(main));
        main.findViewById(R.id.fragment_main_me_invite).performClick();
        assertEquals(LoginActivity.class.getName(), screen(main));
        // Built directly without a user, the screen finishes itself with an error toast.
        ExchangeRecordActivity records = Robolectric.buildActivity(ExchangeRecordActivity.class).setup().get();
        assertTrue(records.isFinishing());
        assertEquals("读取用户信息失败!", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    private static MainTabActivity mainTab(int tab) {
        // The main tab is built logged in or out depending on what the test did first.
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.findViewById(tab).performClick();
        // One looper pass lets the tab's first work run.
        idle(0);
        return main;
    }

    /**
     * The tab's WebView sits as the second child of the content layout's first child.
     */
    private static WebView discoverWeb(MainTabActivity main) {
        ViewGroup content = main.findViewById(R.id.fragment_main_discover_web_view_content_layout);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    /**
     * The article URL is built from the same id as the `newsId` extra, so both point at one
     * article.
     */
    private static SubArticleWebViewActivity article(int id) {
        return Robolectric.buildActivity(SubArticleWebViewActivity.class, new Intent().putExtra("newsId", id)
                .putExtra("url", "https://dingyue.example/?m=mobile&c=News&a=details&id=" + id)).setup().get();
    }

    /**
     * `goToMain` fills the `go_to_main` extra, which decides whether closing the page returns to
     * the main tab.
     */
    private static WebViewActivity webPage(String title, String url, boolean goToMain) {
        return Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("title", title).putExtra("url", url)
                .putExtra("go_to_main", goToMain)).setup().get();
    }

    // 通知打开的页面：打开后关闭
    private static Activity closed(Class<? extends Activity> screen, Intent push) {
        // A copy of the push intent, so no screen changes the intent used for the next screen.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, new Intent(push)).setup();
        // A full teardown runs the screen's close path.
        c.pause().stop().destroy();
        return c.get();
    }

    /**
     * Pops every started intent until none is left.
     */
    private static void drainStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    // 账号行右侧的 订阅/退订
    private static void operate(ListView accounts, int position) {
        // Clicks the button on a detached row from the adapter, so the row need not be on screen.
        accounts.getAdapter().getView(position, null, accounts).findViewById(R.id.list_item_sub_square_item_operation).performClick();
        idle(0);
    }

    // 订阅广场：阅读页标题栏的 "+"
    private static SubSquareActivity square(MainTabActivity main) {
        // The read tab's add button opens the square.
        main.findViewById(R.id.fragment_main_read_title_add).performClick();
        SubSquareActivity square = Backend.next(main);
        ListView accounts = square.findViewById(R.id.activity_sub_square_item_list);
        // The adapter is set asynchronously, so it is checked for null before its count of two.
        Backend.waitFor(() -> accounts.getAdapter() != null && accounts.getCount() == 2);
        return square;
    }

    // 子界面关闭后，把它的结果交给启动它的界面（按 Intent 配对请求码）
    private static void deliver(Activity parent, Activity child) {
        // Precondition: the child has already finished, so its result is final.
        assertTrue(child.isFinishing());
        // Robolectric pairs the result with a pending request by comparing intents, so one aimed
        // at the child's class finds it.
        shadowOf(parent).receiveResult(new Intent(parent, child.getClass()), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle(500); // 我的订阅延时 100ms 下拉刷新
    }

    // 分享交给系统：选择框包着 ACTION_SEND，返回分享的文字
    private static String shared(Activity from) {
        // The share board starts a chooser wrapping `ACTION_SEND`.
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    // 页面加载完成
    private static void loaded(WebView web) {
        // Reports 100 percent progress and then page-finished, which the screens treat as loaded.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        // Lets handlers posted by those callbacks run.
        idle(0);
    }

    // 当前页面（后端替身给出的 HTML）交给 local_obj.sendMessage 的第一条某类型消息
    private static String message(WebView web, String type) throws Exception {
        // The HTML is fetched afresh from the server at the last loaded URL.
        String html = html(web);
        for (String msg : messages(html)) {
            // A message whose `type` is absent reads as an empty string and never matches.
            if (type.equals(new JSONObject(msg).optString("type"))) {
                return msg;
            }
        }
        // The failure shows the URL and the HTML so a missing message can be traced.
        throw new AssertionError("page sends no " + type + " in " + shadowOf(web).getLastLoadedUrl() + "\n" + html);
    }

    /**
     * A separate fetch, so it reflects server state after any change made by the test.
     */
    private static String html(WebView web) throws Exception {
        return fetch(shadowOf(web).getLastLoadedUrl());
    }

    // 带评论的订阅文章：订阅号 1 最新的一篇
    private static int articleWithComment() throws Exception {
        // Page 1 with one item returns account 1's newest article, and its id is read from the
        // first list entry.
        return new JSONObject(fetch("http://dingyue.example/mobile/interface/details/id/1/p/1/num/1"))
                .getJSONObject("data").getJSONArray("list").getJSONObject(0).getInt("id");
    }

    private static String clipboard() {
        // `getPrimaryClip` is null when nothing was copied, so a missing copy fails here with an
        // exception rather than a clean assertion.
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    // 视图里看得见的文字，按顺序用 | 连起来
    private static String joined(View v) {
        // `texts` collects the visible strings under the view, which are joined in order so tests
        // can match whole rows.
        return String.join("|", texts(v));
    }
}
