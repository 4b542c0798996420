/*
 * Drives the app's start-up paths against the BackendServer that Backend starts before each test.
 * WelcomeActivity either hands over to the first-run guide or runs a splash with an ad and a
 * countdown. Channels are downloaded into the local database, saved credentials log in again, and
 * MainTabActivity shows five tab pages. Expected values such as channel names, the first news
 * title and the ad text are fetched from the same server through the proxy settings, so the
 * assertions follow its data rather than fixed copies. Each test builds activities with
 * Robolectric, follows the intents they start with next or screen, and runs the main looper while
 * replies arrive.
 */
package com.lanrotro.zxnews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanrotro.zxnews.Activity.AdWebViewActivity;
import com.lanrotro.zxnews.Activity.GuideActivity;
import com.lanrotro.zxnews.Activity.LoginActivity;
import com.lanrotro.zxnews.Activity.MainTabActivity;
import com.lanrotro.zxnews.Activity.WelcomeActivity;
import com.lanrotro.zxnews.Bean.ChannelEntity;
import com.lanrotro.zxnews.Fragment.MainDiscoverFragment;
import com.lanrotro.zxnews.Fragment.MainInteractionFragment;
import com.lanrotro.zxnews.Fragment.MainMeFragment;
import com.lanrotro.zxnews.Fragment.MainNewsFragment;
import com.lanrotro.zxnews.Fragment.MainReadFragment;
import com.lanrotro.zxnews.Layout.TextViewDialog;
import com.lanrotro.zxnews.Manager.ChannelManager;
import com.lanrotro.zxnews.Manager.UserManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the launch — splash with ad, first-run guide, channel download, auto-login, the five main tabs. */
public class LaunchTest extends Backend {
    /**
     * Tab buttons in the same order as PAGES, so TABS[i] must show PAGES.get(i). The tab loop
     * below relies on this pairing by index.
     */
    private static final int[] TABS = {R.id.activity_main_tab_news, R.id.activity_main_tab_read,
            R.id.activity_main_tab_discover, R.id.activity_main_tab_interaction, R.id.activity_main_tab_me};
    /**
     * Only these fragment classes count as main pages. Any other fragment the fragment manager
     * holds is ignored when pages are counted.
     */
    private static final List<Class<?>> PAGES = Arrays.<Class<?>>asList(MainNewsFragment.class, MainReadFragment.class,
            MainDiscoverFragment.class, MainInteractionFragment.class, MainMeFragment.class);

    private static final String API = "http://api.news.example/?"; // asked directly, through the same proxy, for what to expect
    private final Context context = RuntimeEnvironment.getApplication();

    // 首次安装：引导页翻到最后一页「随便看看」→ 主界面：频道栏是服务器的前 8 个频道、第一个频道的新闻；页签切换；按两次返回退出
    @Test
    public void freshInstallGoesThroughGuideToMainTabs() throws Exception {
        // With no guide flag saved, the first screen the splash starts must be GuideActivity. If
        // another activity started, the unchecked cast inside next would fail on assignment.
        GuideActivity guide = Backend.next(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        ViewPager pager = (ViewPager) guide.findViewById(R.id.activity_guide_view_page);
        assertEquals(5, pager.getAdapter().getCount());
        // The enter button stays hidden until the last page. The pager has 5 pages, indices 0 to
        // 4, so setCurrentItem(4) reaches the last one.
        assertFalse(guide.findViewById(R.id.activity_guide_go_to_view).isShown());
        pager.setCurrentItem(4);
        assertTrue(guide.findViewById(R.id.activity_guide_go_to_login).isShown());

        // The server's full channel list, in its order, becomes the expected data for the channel
        // bar.
        JSONArray channels = new JSONArray(fetch(API + "m=news&a=category"));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < channels.length(); i++) {
            names.add(channels.getJSONObject(i).getString("class_name"));
        }
        // The main screen reads channels from the database, so the test waits until every
        // downloaded channel is stored before entering it.
        Backend.waitFor(() -> new ChannelManager(context).getChannelCountInDb() == names.size());
        guide.findViewById(R.id.activity_guide_go_to_view).performClick();
        MainTabActivity main = Backend.next(guide);
        // The bar shows only the first 8 of the server's channels, in server order.
        assertEquals(names.subList(0, 8), texts(main.findViewById(R.id.news_channel_column_view_content)));
        // Page 1 with 20 items of the first channel. Its first title is what the news pager should
        // show once the list has loaded.
        String firstTitle = new JSONObject(fetch(API + "m=news&a=category_news_list&p=1&num=20&cid="
                + channels.getJSONObject(0).getInt("class_id"))).getJSONArray("news_list").getJSONObject(0).getString("title");
        Backend.waitFor(() -> texts(main.findViewById(R.id.news_viewPager)).contains(firstTitle));

        // Tabs are visited in a mixed order so each switch starts from a different tab. For tab 4,
        // exactly one visible page, MainMeFragment, is expected, and only TABS[4] is selected.
        for (int tab : new int[] {4, 1, 3, 2, 0}) {
            main.findViewById(TABS[tab]).performClick();
            idle(0);
            List<Class<?>> shown = new ArrayList<>();
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f != null && f.isVisible() && PAGES.contains(f.getClass())) {
                    shown.add(f.getClass());
                }
            }
            assertEquals(Arrays.asList(PAGES.get(tab)), shown);
            for (int i = 0; i < TABS.length; i++) {
                assertEquals(i == tab, main.findViewById(TABS[i]).isSelected());
            }
        }

        // The first back press only shows the toast and keeps the activity. A second press right
        // after finishes it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.click_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    // 旋转屏幕等重建主界面：恢复的页面不与新加的页面重叠，每个页签一页
    @Test
    public void recreatedMainScreenKeepsOnePagePerTab() {
        // recreate tears the activity down and builds it again from saved state, as a rotation
        // does. Restored fragments then sit beside whatever onCreate adds.
        ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class).setup();
        main.recreate();
        idle(0);
        List<Class<?>> pages = new ArrayList<>();
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f != null && PAGES.contains(f.getClass())) {
                pages.add(f.getClass());
            }
        }
        // Exactly one news page and one read page are expected; a duplicate class in this list
        // would mean a restored page overlaps a new one.
        assertEquals(Arrays.asList(MainNewsFragment.class, MainReadFragment.class), pages);
    }

    // 再次启动：保存的账号重新登录，显示广告和「跳过」，4.2 秒后进入主界面；有新版本时弹出下载对话框
    @Test
    public void secondStartWithSavedCredentialsLogsInAndReachesMainTabs() throws Exception {
        // The server announces a release, so the update dialog appears after the splash.
        server.release("1.1.0");
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        // Clears the stored user record, so the user found after the splash must come from the
        // login that the splash itself performs.
        new UserManager(context).clear();
        guideSeen();

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The skip button becomes visible during the splash; waiting for it lets the splash's
        // requests answer first.
        Backend.waitFor(() -> welcome.findViewById(R.id.welcome_goto).isShown());
        assertEquals(338291, (int) new UserManager(context).find().getUserId());
        assertEquals(new JSONArray(fetch(API + "m=index&a=welcome&type=1")).getJSONObject(0).getString("ad_title"),
                ((TextView) welcome.findViewById(R.id.welcome_url_title)).getText().toString());
        assertTrue(welcome.findViewById(R.id.welcome_url_part).isShown());

        // 闪屏从 onCreate 起（按墙上时间）算满 4.2 秒才进入主界面
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        idle(4200);
        // Once the 4.2 seconds have passed, the splash starts MainTabActivity and finishes itself.
        MainTabActivity main = Backend.next(welcome);
        assertTrue(welcome.isFinishing());
        assertEquals(8, texts(main.findViewById(R.id.news_channel_column_view_content)).size());

        // The update check answers on an HTTP thread, so the test polls until the latest dialog is
        // the app's TextViewDialog.
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TextViewDialog);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", ((TextView) update.findViewById(R.id.dialog_text_view_title)).getText().toString());
        // Confirming opens the download as an ACTION_VIEW intent whose data is an .apk address.
        update.findViewById(R.id.dialog_text_view_ok_btn).performClick();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString().endsWith(".apk"));
    }

    // 频道表不空就不下载；「跳过」立即进入主界面；点广告打开广告页，返回到主界面；登录被拒绝 → 登录页
    @Test
    public void splashChoicesAndRejectedLogin() throws Exception {
        // One selected local channel makes the channel table non-empty. The app then skips the
        // download, and the bar shows only this channel.
        ChannelEntity local = new ChannelEntity();
        local.setId(99);
        local.setName("本地");
        local.setSelected(1);
        new ChannelManager(context).insertChannel(local);
        guideSeen();

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Backend.waitFor(() -> welcome.findViewById(R.id.welcome_goto).isShown());
        // Skip starts the main screen at once, without waiting for the countdown.
        welcome.findViewById(R.id.welcome_goto).performClick();
        MainTabActivity main = Backend.next(welcome);
        assertEquals(Arrays.asList("本地"), texts(main.findViewById(R.id.news_channel_column_view_content)));

        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Backend.waitFor(() -> again.findViewById(R.id.welcome_url_part).isShown());
        again.findViewById(R.id.welcome_url_part).performClick();
        AdWebViewActivity ad = Backend.next(again);
        String adUrl = new JSONArray(fetch(API + "m=index&a=welcome&type=1")).getJSONObject(0).getString("ad_url");
        assertEquals(adUrl, shadowOf((WebView) ad.findViewById(R.id.activity_webView_web_view)).getLastLoadedUrl());
        // Back on the ad page finishes it and opens the main screen rather than returning to the
        // splash.
        ad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ad.isFinishing());
        assertEquals(MainTabActivity.class.getName(), screen(ad));

        // Saved credentials with a wrong password make the automatic login fail. The app then
        // shows the error toast and opens the login screen.
        context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("username", Backend.MOBILE).putString("password", "wrong").commit();
        WelcomeActivity rejected = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Backend.waitFor(() -> shadowOf(rejected).peekNextStartedActivity() != null);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), screen(rejected));
    }

    // 闪屏倒计时中按返回离开：之后不再打开主界面
    @Test
    public void backOnSplashOpensNoMainScreenLater() {
        guideSeen();
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class).setup();
        Backend.waitFor(() -> splash.get().findViewById(R.id.welcome_goto).isShown());
        // Back, then the full teardown, leaves the countdown pending. Running 4.2 seconds of
        // looper time afterwards must start nothing.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        idle(4200);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    // 保存的账号被拒绝，在登录页返回不登录：以游客进入主界面
    @Test
    public void cancelledLoginAfterRejectionGoesOnToMainTabs() {
        context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("username", Backend.MOBILE).putString("password", "wrong").commit();
        guideSeen();
        WelcomeActivity rejected = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Backend.waitFor(() -> shadowOf(rejected).peekNextStartedActivity() != null);
        // Handing the login screen a cancelled result makes the splash carry on to the main tabs
        // without a user.
        shadowOf(rejected).receiveResult(shadowOf(rejected).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(MainTabActivity.class.getName(), screen(rejected));
    }

    // 没有频道又连不上服务器：提示网络错误，应用关闭（首次的引导页，和有保存账号的启动页）
    @Test
    public void noChannelsAndNoConnectionClosesTheApp() throws Exception {
        // Both proxies point at a port with nothing listening, so every request fails to connect.
        // The guide then cannot download channels and closes with the network error toast.
        System.setProperty("http.proxyPort", String.valueOf(closedPort()));
        System.setProperty("https.proxyPort", System.getProperty("http.proxyPort"));

        GuideActivity guide = Backend.next(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        Backend.waitFor(guide::isFinishing);
        assertEquals("网络连接错误，请稍后重试！", ShadowToast.getTextOfLatestToast());

        // Resetting the toasts keeps the first screen's toast from satisfying the second
        // assertion.
        ShadowToast.reset();
        context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("username", Backend.MOBILE).putString("password", Backend.PASSWORD).commit();
        // With the guide marked seen and correct credentials saved, the splash path runs. It must
        // also close with the error and start nothing.
        guideSeen();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Backend.waitFor(welcome::isFinishing);
        assertEquals("网络连接错误，请稍后重试！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    /**
     * Binding port 0 gets a free loopback port, and the socket closes when the try block ends.
     * Connections to that port are then refused unless something else takes it meanwhile.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
