/*
 * Exercises the live page, the interaction tab feed and the my-comments screen against the
 * BackendServer. The live page has a posts list, a chat room, 8-second polling, posting with a
 * picture and moderator deletes. The feed covers paging, routing by dynamic type, comments,
 * replies and lauds. Data is seeded by posting straight to the server with post, and the same call
 * reads stored state back to confirm what the app sent. Helpers keep row access uniform: indexOf
 * finds a feed item by type and comment, row scrolls it into view, more opens its popup and taps a
 * button, and reload pulls down and waits for new items.
 */
package com.lanrotro.zxnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanrotro.zxnews.Activity.AddLiveActivity;
import com.lanrotro.zxnews.Activity.CommentWebActivity;
import com.lanrotro.zxnews.Activity.LiveNewsActivity;
import com.lanrotro.zxnews.Activity.LoginActivity;
import com.lanrotro.zxnews.Activity.MainTabActivity;
import com.lanrotro.zxnews.Activity.MyCommentActivity;
import com.lanrotro.zxnews.Activity.NewsWebActivity;
import com.lanrotro.zxnews.Activity.PicNewsDetailActivity;
import com.lanrotro.zxnews.Activity.SingleImageShowActivity;
import com.lanrotro.zxnews.Activity.SubDetailActivity;
import com.lanrotro.zxnews.Activity.WebViewActivity;
import com.lanrotro.zxnews.Bean.DynamicEntity;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshListView;
import com.lanrotro.zxnews.Manager.FetchPicManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Native graphics lets Bitmap compress and decode real pixels, which writeJpeg and the
 * BitmapDrawable checks on the picked photo need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveAndInteractionTest extends Backend {
    private static final String READER = "13700137000"; // 王读者 500123，不是版主

    // J12: 直播列表、大图、聊天室发言、带图片发直播
    @Test
    public void liveCoverage() throws IOException {
        // The MOBILE user is logged in, so the chat can mark that user's own messages and posting
        // needs no login detour.
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        LiveNewsActivity live = openLive();
        ListView posts = live.findViewById(R.id.fragment_live_listView);
        // The live page starts with three seeded posts. The first has no picture; the second has
        // one, used for the full-screen test.
        Backend.waitFor(() -> posts.getChildCount() == 3);
        assertEquals("新版客户端支持订阅号和积分。", text(posts.getChildAt(0), R.id.list_item_live_news_content_tv));

        // 作者名 → 个人主页；图片 → 全屏大图，可保存
        posts.getChildAt(0).findViewById(R.id.list_item_live_news_username).performClick();
        assertEquals(WebViewActivity.class.getName(), screen(live));
        assertEquals(View.GONE, posts.getChildAt(0).findViewById(R.id.list_item_live_news_pic_img).getVisibility());
        posts.getChildAt(1).findViewById(R.id.list_item_live_news_pic_img).performClick();
        SingleImageShowActivity image = Backend.next(live);
        assertTrue(image.getIntent().getStringExtra("picUrl").endsWith("livepic1.png"));
        // Item 0 of the image screen's menu saves the picture, and the toast starts with the
        // saved-to text.
        menu(image.findViewById(R.id.activity_sg_img_show_title_more_btn)).performItemClick(null, 0, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片已保存至："));

        // 聊天室：自己的消息在右边，发言后刷新
        live.findViewById(R.id.activity_live_chat_room_tab).performClick();
        ListView chat = live.findViewById(R.id.fragment_live_chat_room_listView);
        Backend.waitFor(() -> chat.getChildCount() == 3);
        // The first chat row is the logged-in user's own message, so its text sits left of the
        // avatar; the second row is someone else's.
        assertTrue(isRight(chat.getChildAt(0)));
        assertFalse(isRight(chat.getChildAt(1)));
        ((EditText) live.findViewById(R.id.fragment_live_chat_room_comment_edit)).setText("现场人很多");
        live.findViewById(R.id.fragment_live_chat_room_send_btn).performClick();
        // Sending reloads the chat from the server. The new message comes first and is placed on
        // the right.
        Backend.waitFor(() -> chat.getChildCount() == 4);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertEquals("现场人很多", text(chat.getChildAt(0), R.id.list_item_msg_content));
        assertTrue(isRight(chat.getChildAt(0)));

        // 发直播：文字 + 从相册选的图片（裁剪 3:2），上传后列表刷新
        live.findViewById(R.id.activity_live_title_add_btn).performClick();
        // Peek leaves the intent queued, so Backend.next can still start AddLiveActivity. The
        // intent is kept to hand the result back later.
        Intent addIntent = shadowOf(live).peekNextStartedActivityForResult().intent;
        AddLiveActivity add = Backend.next(live);
        ((EditText) add.findViewById(R.id.activity_add_live_edit)).setText("会场照片");
        pickPhoto(add);
        assertTrue(((ImageView) add.findViewById(R.id.activity_add_live_img)).getDrawable() instanceof BitmapDrawable);
        add.findViewById(R.id.activity_add_live_save_btn).performClick();
        Backend.waitFor(add::isFinishing);
        // The two activities are built separately, so AddLiveActivity's result code is passed to
        // the live page by hand. Receiving it is what refreshes the list to four rows.
        shadowOf(live).receiveResult(addIntent, shadowOf(add).getResultCode(), null);
        Backend.waitFor(() -> posts.getChildCount() == 4);
        View row = posts.getChildAt(0);
        assertEquals("会场照片", text(row, R.id.list_item_live_news_content_tv));
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_live_news_pic_img).getVisibility());
    }

    // 从相册选图：打开的是用户的照片；裁剪程序把图写进给定的文件、返回时不带 Intent，图片照样送到
    @Test
    public void pickedPhotoWithoutCropIntent() throws IOException {
        // Item 1 of the chooser dialog picks from the gallery. The started intent wraps the real
        // pick intent in EXTRA_INTENT, whose data must be the media store's images.
        AddLiveActivity add = Robolectric.buildActivity(AddLiveActivity.class).setup().get();
        add.findViewById(R.id.activity_add_live_img).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity shadow = shadowOf(add);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        File file = File.createTempFile("photo", ".jpg");
        writeJpeg(file);
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The crop step answers with a null Intent. The picture must still load from the file that
        // was handed to the crop step.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(((ImageView) add.findViewById(R.id.activity_add_live_img)).getDrawable() instanceof BitmapDrawable);
    }

    // W2: 上拉加载第 2 页后，8 秒轮询重新从第 1 页取，最新的直播和聊天都在，已加载的旧条目也还在
    @Test
    public void pollAfterLoadMoreKeepsNewestRows() throws IOException {
        // Twenty posts and twenty chats are added to the three seeded of each, giving 23 per list.
        // Page one shows 20, and pull-up brings the remaining 3.
        for (int k = 1; k <= 20; k++) {
            post("m=live&a=add_live_info", "cid=34&user_id=770726&content=post" + k);
            post("m=live&a=comment", "cid=34&user_id=770726&content=chat" + k);
        }
        LiveNewsActivity live = openLive();
        ListView posts = live.findViewById(R.id.fragment_live_listView);
        Backend.waitFor(() -> posts.getChildCount() == 20);
        pullUp(posts);
        Backend.waitFor(() -> posts.getChildCount() == 23);
        post("m=live&a=add_live_info", "cid=34&user_id=770726&content=newest");
        // Eight seconds of looper time reaches the poll, which fetches page 1 again. The newest
        // row must come first while all loaded rows stay, so 23 + 1 = 24.
        idle(8000);
        Backend.waitFor(() -> "newest".equals(text(posts.getChildAt(0), R.id.list_item_live_news_content_tv)));
        assertEquals(24, posts.getChildCount());

        live.findViewById(R.id.activity_live_chat_room_tab).performClick();
        ListView chat = live.findViewById(R.id.fragment_live_chat_room_listView);
        Backend.waitFor(() -> chat.getChildCount() == 20);
        pullUp(chat);
        Backend.waitFor(() -> chat.getChildCount() == 23);
        post("m=live&a=comment", "cid=34&user_id=770726&content=newest");
        idle(8000);
        Backend.waitFor(() -> "newest".equals(text(chat.getChildAt(0), R.id.list_item_msg_content)));
        assertEquals(24, chat.getChildCount());
    }

    // 直播页关闭时列表还在加载：迟到的回答不再安排 8 秒轮询
    @Test
    public void noPollingAfterTheScreenIsClosed() throws Exception {
        // A controller keeps the lifecycle in the test's hands, so the screen can be destroyed
        // while its requests are still in flight.
        ActivityController<LiveNewsActivity> c = Robolectric.buildActivity(LiveNewsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiveNewsActivity.class).putExtra("newsId", 34)).setup();
        ListView posts = c.get().findViewById(R.id.fragment_live_listView);
        Backend.waitFor(() -> posts.getChildCount() == 3);
        post("m=live&a=add_live_info", "cid=34&user_id=770726&content=late");
        post("m=live&a=comment", "cid=34&user_id=770726&content=late");
        idle(8000); // 直播列表轮询
        c.get().findViewById(R.id.activity_live_chat_room_tab).performClick(); // 聊天室首次加载
        ListView chat = c.get().findViewById(R.id.fragment_live_chat_room_listView);
        // Destroyed before the answers arrive. The wait below still sees the late answers fill
        // each adapter to 3 seeded + 1 late row.
        c.pause().stop().destroy();
        Backend.waitFor(() -> posts.getAdapter().getCount() == 4 && chat.getAdapter().getCount() == 4);
        post("m=live&a=add_live_info", "cid=34&user_id=770726&content=later");
        post("m=live&a=comment", "cid=34&user_id=770726&content=later");
        // Another poll interval passes, the sleep gives any HTTP thread time to answer, and
        // idle(0) delivers it. Counts staying at 4 show no poll was scheduled after the destroy.
        idle(8000);
        Thread.sleep(500);
        idle(0);
        assertEquals(4, posts.getAdapter().getCount());
        assertEquals(4, chat.getAdapter().getCount());
    }

    // J25: 互动页动态分页、按类型跳转、按类型评论和回复
    @Test
    public void interactionTab() throws IOException {
        // Thirteen comments on top of the 8 seeded dynamics make 21 items. Page one holds 20 and
        // page two holds 1.
        for (int k = 1; k <= 13; k++) {
            post("m=news&a=comment", "news_id=34&parent_id=0&author_id=770726&show_type=0&content=c" + k);
        }
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        MainTabActivity main = openInteraction();
        ListView list = feed(main);
        Backend.waitFor(() -> dynamics(list) == 20);
        scrollLoad(list);
        Backend.waitFor(() -> dynamics(list) == 21);
        scrollLoad(list);
        // A third load finds nothing and shows the no-more-data toast.
        Backend.waitFor(() -> main.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));
        reload(list); // a refresh starts over: the second page comes again
        scrollLoad(list);
        Backend.waitFor(() -> dynamics(list) == 21);

        // 点动态按类型进入不同页面
        String[][] routes = {{"dingyue", "SubDetailActivity"}, {"create_news", "SubArticleWebViewActivity"},
                {"comment_news", "NewsWebActivity"}, {"vip", "WebViewActivity"}, {"comment_dingyue", "SubArticleWebViewActivity"}};
        // Each dynamic type routes to its own screen; the dynamic type doubles as the assertion
        // message.
        for (String[] r : routes) {
            list.performItemClick(null, indexOf(list, r[0], null), 0);
            assertEquals(r[0], "com.lanrotro.zxnews.Activity." + r[1], screen(main));
        }
        int tu = indexOf(list, "comment_tu_news", null);
        list.performItemClick(null, tu, 0);
        // An image-news dynamic goes to the native gallery only when its url is empty. Its
        // show_type extra is then 0; otherwise the news web page opens with 1.
        boolean noPage = ((DynamicEntity) list.getItemAtPosition(tu)).getUrl().isEmpty(); // 无网页的图集走原生图集页
        Intent pic = shadowOf(main).getNextStartedActivity();
        assertEquals(noPage ? PicNewsDetailActivity.class.getName() : NewsWebActivity.class.getName(), screen(pic));
        assertEquals(noPage ? 0 : 1, pic.getIntExtra("show_type", 0));
        // Tapping the author name on a create_news row opens the subscription detail screen.
        row(list, indexOf(list, "create_news", null)).findViewById(R.id.list_item_dynamic_username_tv).performClick();
        assertEquals(SubDetailActivity.class.getName(), screen(main));

        // 评论订阅文章的动态（订阅评论接口）和图片新闻的动态（新闻评论接口），回复别人的回复
        more(list, indexOf(list, "comment_dingyue", null), R.id.view_dynamic_more_comment);
        typeInDialog("订阅评论");
        more(list, tu, R.id.view_dynamic_more_comment);
        typeInDialog("图片评论");
        // The first child of the reply area is an existing reply. Tapping it starts a reply to
        // that reply's author, later shown as "name 回复 name : text".
        View reply = ((ViewGroup) row(list, indexOf(list, "comment_news", "数据很详实，点赞！")).findViewById(R.id.list_item_dynamic_reply_layout)).getChildAt(0);
        reply.performClick();
        typeInDialog("不客气");
        // Comments are sent on HTTP threads, so the server's feed is polled until all three texts
        // are stored before the list is reloaded.
        Backend.waitFor(() -> {
            String feed = post("m=user_dynamic&a=dynamic_list", "");
            return feed.contains("订阅评论") && feed.contains("图片评论") && feed.contains("不客气");
        });
        reload(list);
        assertTrue(replies(list, indexOf(list, "comment_dingyue", null)).contains("张小新 : 订阅评论"));
        assertTrue(replies(list, indexOf(list, "comment_tu_news", null)).contains("张小新 : 图片评论"));
        assertTrue(replies(list, indexOf(list, "comment_news", "数据很详实，点赞！")).contains("张小新 回复 李编辑 : 不客气"));
    }

    // 评论发不出去（断网）：提示发送失败，先加上的回复撤下
    @Test
    public void failedCommentTakenBack() {
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        ListView list = feed(openInteraction());
        Backend.waitFor(() -> dynamics(list) == 8);
        int news = indexOf(list, "comment_news", "数据很详实，点赞！");
        // With the server stopped the send fails. The reply that the list added before the answer
        // must then be removed again.
        server.stop();
        more(list, news, R.id.view_dynamic_more_comment);
        typeInDialog("断网时的评论");
        Backend.waitFor(() -> list.getContext().getString(R.string.send_comment_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(replies(list, news).contains("断网时的评论"));
    }

    // 加载更多失败后再上拉，取的还是失败的那一页
    @Test
    public void loadMoreAfterAFailureBringsThatPage() throws IOException {
        for (int k = 1; k <= 13; k++) {
            post("m=news&a=comment", "news_id=34&parent_id=0&author_id=770726&show_type=0&content=c" + k);
        }
        ListView list = feed(openInteraction());
        Backend.waitFor(() -> dynamics(list) == 20);
        // Stopping the server makes the page-two request fail with the load error toast.
        server.stop();
        scrollLoad(list);
        Backend.waitFor(() -> "加载数据失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        server = Backend.start(); // 新的替身：再备一次数据
        for (int k = 1; k <= 13; k++) {
            post("m=news&a=comment", "news_id=34&parent_id=0&author_id=770726&show_type=0&content=c" + k);
        }
        // The new server has the same data as before, so this load must ask again for the page
        // that failed and bring the 21st item.
        scrollLoad(list);
        Backend.waitFor(() -> dynamics(list) == 21);
    }

    // 赞和取消赞：界面先变，重新加载后与服务器一致；未登录先去登录
    @Test
    public void laudStateAfterReload() {
        // No user is logged in, so the laud button sends the user to the login screen instead.
        MainTabActivity main = openInteraction();
        ListView list = feed(main);
        Backend.waitFor(() -> dynamics(list) == 8);
        int mine = indexOf(list, "comment_news", "数据很详实，点赞！");
        more(list, mine, R.id.view_dynamic_more_zan);
        assertEquals(LoginActivity.class.getName(), screen(main));

        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        reload(list);
        // One name is lauded at first. A tap appends the user's name at once, before the server
        // answers.
        assertEquals("李编辑", laud(list, mine));
        more(list, mine, R.id.view_dynamic_more_zan);
        assertEquals("李编辑 , 张小新", laud(list, mine));
        // Waiting until the server records is_laud 1 for this user makes the reload below show
        // server state, not the optimistic change.
        Backend.waitFor(() -> post("m=user_dynamic&a=dynamic_list", "user_id=338291").contains("\"is_laud\":1"));
        reload(list);
        assertEquals("李编辑 , 张小新", laud(list, mine));
        // Once lauded, the popup's laud button reads cancel; after unlauding it reads laud again.
        assertEquals("取消", moreZanText(list, mine));
        more(list, mine, R.id.view_dynamic_more_zan);
        assertEquals("李编辑", laud(list, mine));
        Backend.waitFor(() -> !post("m=user_dynamic&a=dynamic_list", "user_id=338291").contains("\"is_laud\":1"));
        reload(list);
        assertEquals("李编辑", laud(list, mine));
        assertEquals("赞", moreZanText(list, mine));
    }

    // 未登录时发直播、发言先去登录；只有六个版主 id 能删直播和聊天，普通用户看不到删除
    @Test
    public void deleteOfferedOnlyToModerators() throws IOException {
        // Posting and chatting as a guest both lead to the login screen; the chat send also shows
        // the please-log-in toast.
        LiveNewsActivity guest = openLive();
        guest.findViewById(R.id.activity_live_title_add_btn).performClick();
        assertEquals(LoginActivity.class.getName(), screen(guest));
        guest.findViewById(R.id.activity_live_chat_room_tab).performClick();
        guest.findViewById(R.id.fragment_live_chat_room_send_btn).performClick();
        assertEquals(guest.getString(R.string.pls_login_first), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), screen(guest));

        Backend.logIn(READER, Backend.PASSWORD);
        LiveNewsActivity live = openLive();
        ListView posts = live.findViewById(R.id.fragment_live_listView);
        Backend.waitFor(() -> posts.getChildCount() == 3);
        // For the reader the delete button stays hidden, and a long press on a chat message is not
        // handled, so performLongClick returns false.
        assertEquals(View.GONE, posts.getChildAt(1).findViewById(R.id.list_item_live_news_delete_btn).getVisibility());
        live.findViewById(R.id.activity_live_chat_room_tab).performClick();
        ListView chat = live.findViewById(R.id.fragment_live_chat_room_listView);
        Backend.waitFor(() -> chat.getChildCount() == 3);
        assertFalse(chat.getChildAt(1).findViewById(R.id.list_item_msg_content).performLongClick());

        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        LiveNewsActivity mod = openLive();
        ListView modPosts = mod.findViewById(R.id.fragment_live_listView);
        Backend.waitFor(() -> modPosts.getChildCount() == 3);
        // The moderator deletes the second post through the confirm dialog, leaving two rows.
        modPosts.getChildAt(1).findViewById(R.id.list_item_live_news_delete_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> modPosts.getChildCount() == 2);
        assertEquals(mod.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        mod.findViewById(R.id.activity_live_chat_room_tab).performClick();
        ListView modChat = mod.findViewById(R.id.fragment_live_chat_room_listView);
        Backend.waitFor(() -> modChat.getChildCount() == 3);
        assertTrue(modChat.getChildAt(1).findViewById(R.id.list_item_msg_content).performLongClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> modChat.getChildCount() == 2);
        // The server's own lists confirm the deleted texts are gone and the first items remain.
        String posted = post("m=live&a=live_list", "cid=34"), chats = post("m=live&a=comment_list", "cid=34");
        assertFalse(posted.contains("嘉宾入场。") || chats.contains("欢迎大家提问。"));
        assertTrue(posted.contains("新版客户端") && chats.contains("期待新版本"));
    }

    // 版主删第二条直播，回复未到又删第三条：两条都删掉，第一条还在
    @Test
    public void twoDeletesBeforeFirstReply() {
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        ListView posts = openLive().findViewById(R.id.fragment_live_listView);
        Backend.waitFor(() -> posts.getChildCount() == 3);
        // Both deletes are confirmed before any answer returns. Rows 1 and 2 still refer to the
        // original second and third posts, and only the first post must survive.
        for (int row = 1; row <= 2; row++) {
            posts.getChildAt(row).findViewById(R.id.list_item_live_news_delete_btn).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Backend.waitFor(() -> posts.getChildCount() == 1);
        assertEquals("新版客户端支持订阅号和积分。", text(posts.getChildAt(0), R.id.list_item_live_news_content_tv));
    }

    // J26: 未登录先去登录；我的评论和回复我的两个列表，看过回复后未读数清零
    @Test
    public void myCommentsAndReplies() throws IOException {
        // Without a user the screen finishes during setup and opens the login screen.
        MyCommentActivity guest = Robolectric.buildActivity(MyCommentActivity.class).setup().get();
        assertTrue(guest.isFinishing());
        assertEquals(LoginActivity.class.getName(), screen(guest));

        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        MyCommentActivity my = Robolectric.buildActivity(MyCommentActivity.class).setup().get();
        TextView unread = my.findViewById(R.id.activity_my_comment_reply_unread_count_tv);
        ListView mine = commentList(my, 0);
        // The seeded user has one comment of their own and one unread reply.
        Backend.waitFor(() -> mine.getChildCount() == 1 && unread.getVisibility() == View.VISIBLE);
        assertEquals("1", unread.getText().toString());
        assertEquals("数据很详实，点赞！", text(mine.getChildAt(0), R.id.list_item_comment_content));
        mine.getChildAt(0).findViewById(R.id.list_item_comment_news_title_tv).performClick();
        assertEquals(NewsWebActivity.class.getName(), screen(my));
        mine.getChildAt(0).findViewById(R.id.list_item_comment_content_layout).performClick();
        Intent comments = shadowOf(my).getNextStartedActivity();
        assertEquals(CommentWebActivity.class.getName(), screen(comments));
        // The comment screen is opened with newsShowType 0 for this comment's news.
        assertEquals(0, comments.getIntExtra("newsShowType", -1));
        pullUp(mine);
        Backend.waitFor(() -> my.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));

        my.findViewById(R.id.activity_my_comment_reply_tab).performClick();
        ListView replies = commentList(my, 1);
        // Opening the replies tab hides the unread count, and the server's unread count drops to
        // 0.
        Backend.waitFor(() -> replies.getChildCount() == 1 && unread.getVisibility() == View.GONE);
        assertEquals("李编辑", text(replies.getChildAt(0), R.id.list_item_comment_user_name_tv));
        assertTrue(post("m=news&a=count_unread_follow&user_id=338291", "").contains("\"count\":0"));
    }

    // 回复别人的评论：出现在自己的“我的评论”，出现在对方的“回复我的”，对方未读数加一
    @Test
    public void replyReachesBothUsers() throws IOException {
        Backend.logIn(READER, Backend.PASSWORD);
        ListView list = feed(openInteraction());
        Backend.waitFor(() -> dynamics(list) == 8);
        more(list, indexOf(list, "comment_news", "数据很详实，点赞！"), R.id.view_dynamic_more_comment);
        typeInDialog("说得好");
        // The reader's reply must be stored before the my-comments screen loads.
        Backend.waitFor(() -> post("m=news&a=my_comment", "user_id=500123").contains("说得好"));
        MyCommentActivity readers = Robolectric.buildActivity(MyCommentActivity.class).setup().get();
        ListView mine = commentList(readers, 0);
        Backend.waitFor(() -> mine.getChildCount() == 3);
        assertEquals("说得好", text(mine.getChildAt(0), R.id.list_item_comment_content));

        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        MyCommentActivity my = Robolectric.buildActivity(MyCommentActivity.class).setup().get();
        TextView unread = my.findViewById(R.id.activity_my_comment_reply_unread_count_tv);
        // The count of 2 is the earlier unread reply plus the reader's new one.
        Backend.waitFor(() -> "2".equals(unread.getText().toString()));
        my.findViewById(R.id.activity_my_comment_reply_tab).performClick();
        ListView replies = commentList(my, 1);
        Backend.waitFor(() -> replies.getChildCount() == 2 && unread.getVisibility() == View.GONE);
        assertEquals("说得好", text(replies.getChildAt(0), R.id.list_item_comment_content));
        assertEquals("王读者", text(replies.getChildAt(0), R.id.list_item_comment_user_name_tv));
    }

    // 我的评论页里第 tab 页的列表（ViewPager 按页序加入页面）
    private static ListView commentList(MyCommentActivity my, int tab) {
        ViewGroup pager = my.findViewById(R.id.activity_my_comment_viewPager);
        // Both pages must already be attached to the pager, in tab order, for getChildAt(tab) to
        // find them.
        return pager.getChildAt(tab).findViewById(R.id.fragment_comment_listView);
    }

    /**
     * Each call builds a fresh main screen. idle(0) runs the fragment change that the tab tap
     * queues.
     */
    private static MainTabActivity openInteraction() {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.findViewById(R.id.activity_main_tab_interaction).performClick();
        idle(0);
        return main;
    }

    /**
     * The interaction tab wraps its list in a pull-to-refresh view; rows and adapter belong to the
     * inner ListView.
     */
    private static ListView feed(Activity main) {
        return ((PullToRefreshListView) main.findViewById(R.id.fragment_main_interaction_pull_list_view)).getRefreshableView();
    }

    /**
     * Footer views such as the load-more row are not counted, so this counts feed items only.
     */
    private static int dynamics(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /**
     * Returns the first item of that type; a null comment matches any comment. It throws if none
     * matches, naming the type.
     */
    private static int indexOf(ListView list, String dtype, String comment) {
        for (int i = 0; i < dynamics(list); i++) {
            DynamicEntity d = (DynamicEntity) list.getItemAtPosition(i);
            if (d.getdType().equals(dtype) && (comment == null || comment.equals(d.getComment()))) {
                return i;
            }
        }
        throw new AssertionError("no " + dtype);
    }

    // 滚到第 pos 行并返回它的视图
    private static View row(ListView list, int pos) {
        // Selection alone does not lay out the rows; idle(0) runs the layout. The child index is
        // then the position minus the first visible position.
        list.setSelection(pos);
        idle(0);
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private static void more(ListView list, int pos, int button) {
        // Opens the row's more popup, then taps the given button inside the popup's content.
        row(list, pos).findViewById(R.id.list_item_dynamic_time_more_img).performClick();
        popup().getContentView().findViewById(button).performClick();
    }

    private static String moreZanText(ListView list, int pos) {
        row(list, pos).findViewById(R.id.list_item_dynamic_time_more_img).performClick();
        PopupWindow popup = popup();
        // The popup is dismissed before reading so none stays open; its content view can still be
        // read afterwards.
        popup.dismiss();
        return text(popup.getContentView(), R.id.view_dynamic_zan_tv);
    }

    private static String laud(ListView list, int pos) {
        return text(row(list, pos), R.id.list_item_dynamic_laud_list_tv);
    }

    private static String replies(ListView list, int pos) {
        ViewGroup layout = row(list, pos).findViewById(R.id.list_item_dynamic_reply_layout);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Each reply line is joined with a newline, so callers can test containment of one
            // whole reply text.
            sb.append(((TextView) layout.getChildAt(i)).getText()).append('\n');
        }
        return sb.toString();
    }

    // 下拉刷新，等新数据换上
    private static void reload(ListView list) {
        // The first item object is remembered, and the list is scrolled to the top so the pull
        // reaches the refresh. The wait ends when the adapter holds a different first object, even
        // if its content is equal.
        Object first = list.getItemAtPosition(0);
        list.setSelection(0);
        idle(0);
        pullDown((View) list.getParent());
        Backend.waitFor(() -> dynamics(list) > 0 && list.getItemAtPosition(0) != first);
    }

    private static LiveNewsActivity openLive() {
        // Id 34 is the same cid that the seeding posts use, so seeded rows appear on this page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveNewsActivity.class)
                .putExtra("newsId", 34).putExtra("title", "直播：中兴新闻客户端发布会");
        return Robolectric.buildActivity(LiveNewsActivity.class, intent).setup().get();
    }

    // 相册返回图片文件的 Uri，裁剪程序写回同一个 Uri 后返回，和真机上一样
    private static void pickPhoto(Activity activity) throws IOException {
        activity.findViewById(R.id.activity_add_live_img).performClick();
        // Item 1 of the dialog is the gallery. The gallery answer carries the JPEG's file Uri,
        // which leads the app to start the crop step.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        File file = File.createTempFile("photo", ".jpg");
        writeJpeg(file);
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(FetchPicManager.REQ_CODE_CORP_WITH_DATA, crop.requestCode);
        // The crop request must use the app's crop request code and aspectX 3; the crop then
        // answers with an empty Intent.
        assertEquals(3, crop.intent.getIntExtra("aspectX", 0));
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    private static void writeJpeg(File file) throws IOException {
        // 900 by 600 gives the 3:2 shape that the crop asks for, compressed at JPEG quality 90.
        Bitmap bmp = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    // 直接向替身服务器准备数据（经 Backend.start() 设置的代理）
    private static String post(String query, String body) throws IOException {
        // Always posts the body, even when it is empty, and reads the whole answer as one token.
        // An empty answer would make next() throw.
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.news.example/?" + query).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    private static boolean isRight(View chatRow) {
        // Own messages put the text left of the avatar, so a smaller left edge for the text marks
        // a right-side row.
        return chatRow.findViewById(R.id.list_item_msg_content).getLeft() < chatRow.findViewById(R.id.list_item_msg_icon).getLeft();
    }

    private static String text(View row, int id) {
        // Same lookup as Backend.text, but on any view, such as a list row or a popup's content.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
