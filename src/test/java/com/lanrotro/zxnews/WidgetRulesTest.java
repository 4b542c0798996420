package com.lanrotro.zxnews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrotro.zxnews.Adapter.FragmentPagerAdapter;
import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshBase;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshListView;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshScrollView;
import com.lanrotro.zxnews.Manager.FileManager;
import com.lanrotro.zxnews.Manager.UserManager;
import com.lanrotro.zxnews.Share.ShareInfo;
import com.lanrotro.zxnews.Share.ShareManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules that the screens' jobs rest on: the channel pager, pull to refresh, cache clearing, sharing. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    /** A channel page. */
    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new TextView(getActivity());
        }
    }

    @Test
    public void pagerShowsTheNewPagesAfterAChannelChange() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setId(R.id.news_viewPager);
        activity.setContentView(pager);
        ArrayList<Fragment> pages = new ArrayList<Fragment>(Arrays.asList(new Page(), new Page()));
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(activity.getSupportFragmentManager(), pages);
        pager.setAdapter(adapter);
        idle(0);
        Fragment oldFirst = pages.get(0);
        assertTrue(oldFirst.isAdded() && oldFirst.getUserVisibleHint());

        // the channels changed: the screen refills the same list, as NewsActivity and MainNewsFragment do
        pages.clear();
        pages.addAll(Arrays.asList(new Page(), new Page(), new Page()));
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(0);
        idle(0);
        assertFalse(oldFirst.isAdded());
        assertTrue(pages.get(0).isAdded() && pages.get(0).getUserVisibleHint());
        assertTrue(pages.get(0).getView().getParent() == pager);

        pager.setCurrentItem(2);
        idle(0);
        assertTrue(pages.get(2).isAdded() && pages.get(2).getUserVisibleHint());
        assertFalse(pages.get(0).getUserVisibleHint());
    }

    @Test
    public void pullsPastTheHeaderReachTheListenerUntilTheCallerEndsThem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshScrollView pull = new PullToRefreshScrollView(activity);
        TextView content = new TextView(activity);
        content.setHeight(2000);
        pull.getRefreshableView().addView(content);
        pull.setPullRefreshEnabled(true);
        pull.setPullLoadEnabled(true);
        Counter<ScrollView> counter = new Counter<ScrollView>();
        pull.setOnRefreshListener(counter);
        activity.setContentView(pull);
        idle(0);

        drag(pull, 100, 130); // a short pull: under the header's height
        assertEquals(0, counter.down);
        drag(pull, 100, 500);
        assertEquals(1, counter.down);
        idle(1000);
        drag(pull, 100, 500); // still refreshing: the caller has not ended it
        assertEquals(1, counter.down);
        pull.onPullDownRefreshComplete();
        idle(1000);
        drag(pull, 100, 500);
        assertEquals(2, counter.down);
        pull.onPullDownRefreshComplete();
        idle(1000);

        // at the bottom of the content, a pull up loads more
        ScrollView scrollView = pull.getRefreshableView();
        scrollView.scrollTo(0, 5000);
        drag(pull, 400, 0);
        assertEquals(1, counter.up);
        assertEquals(2, counter.down);
        pull.onPullUpRefreshComplete();
        idle(1000);

        // the first load of a screen
        pull.doPullRefreshing(true, 300);
        idle(100);
        assertEquals(2, counter.down);
        idle(300);
        assertEquals(3, counter.down);
    }

    @Test
    public void scrollLoadStopsWhenThereIsNoMoreDataUntilTheNextRefresh() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListView pull = new PullToRefreshListView(activity);
        pull.setPullLoadEnabled(false);
        pull.setScrollLoadEnabled(true);
        ListView list = pull.getRefreshableView();
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, Arrays.asList("一", "二", "三")));
        Counter<ListView> counter = new Counter<ListView>();
        pull.setOnRefreshListener(counter);
        activity.setContentView(pull);
        idle(0);

        drag(pull, 180, 80); // a drag on the rows, the list's end in view: scrolling loads more
        assertEquals(1, counter.up);
        pull.onPullUpRefreshComplete();
        pull.setHasMoreData(false);
        drag(pull, 180, 80);
        assertEquals(1, counter.up);

        drag(pull, 100, 500); // a refresh starts over: there may be more again
        assertEquals(1, counter.down);
        pull.onPullDownRefreshComplete();
        idle(1000);
        drag(pull, 180, 80);
        assertEquals(2, counter.up);
    }

    @Test
    public void clearingTheCacheKeepsTheDatabasePreferencesAndSavedPhotos() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        UserEntity user = new UserEntity();
        user.setUserId(338291);
        user.setIsMysite(0);
        new UserManager(context).add(user);
        context.getSharedPreferences("zxnews", Context.MODE_PRIVATE).edit().putBoolean("push_service_state", false).commit();
        File photo = write(new File(Environment.getExternalStorageDirectory(), context.getPackageName() + "/photo.jpg"));
        File webCache = write(new File(context.getCacheDir(), "webviewCache/page"));
        File image = write(new File(FinalBitmap.getDiskCacheDir(context), "img"));
        File external = write(new File(context.getExternalCacheDir(), "share.jpg"));

        FileManager files = FileManager.getInstance();
        assertEquals("3KB", files.getCacheSize(context));
        files.clearCache(context);

        assertEquals("0B", files.getCacheSize(context));
        assertFalse(webCache.exists() || image.exists() || external.exists());
        assertTrue(context.getDatabasePath("zxnews.db").exists());
        assertEquals(Integer.valueOf(338291), new UserManager(context).find().getUserId());
        assertFalse(context.getSharedPreferences("zxnews", Context.MODE_PRIVATE).getBoolean("push_service_state", true));
        assertTrue(photo.exists());
    }

    @Test
    public void aShareIsReportedOnlyWhenTheTargetConfirmsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareManager shareManager = new ShareManager(activity);
        shareManager.setEnableAfterOperation(true); // as the article screens set it
        ShareInfo info = new ShareInfo();
        info.setTitle("标题");
        info.setContent("内容");
        info.setUrl("http://news.example/1");
        info.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        shareManager.OpenShareBoard(info);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_weixin).performClick();

        // WeChat is not installed here: the system chooser gets the text, link and image
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("标题\n内容\nhttp://news.example/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        shareManager.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        shareManager.onActivityResult(5000, Activity.RESULT_OK, null); // a login result that the host forwards
        assertEquals(0, scoreBroadcasts());
        shareManager.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        assertEquals(1, scoreBroadcasts());
    }

    private static class Counter<V extends View> implements PullToRefreshBase.OnRefreshListener<V> {
        int down;
        int up;

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<V> refreshView) {
            down++;
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<V> refreshView) {
            up++;
        }
    }

    // a finger's drag from fromY to toY, in steps, then let go
    private static void drag(View view, int fromY, int toY) {
        long downTime = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + i * 16, MotionEvent.ACTION_MOVE,
                    100, fromY + (toY - fromY) * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 200, MotionEvent.ACTION_UP, 100, toY, 0));
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static File write(File file) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[1024]);
        out.close();
        return file;
    }

    private static int scoreBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("action_refresh_score".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }
}
