/*
 * Drives the app through a scripted first and second launch in one test method. Each step ends
 * with settle, which waits until the visible texts stop changing, and then show, which prints
 * those texts and saves a numbered PNG of the window. A first WelcomeActivity hands over to
 * GuideActivity, whose pager is swiped page by page before the last page's button opens
 * MainTabActivity, whose tabs are clicked in turn. A second WelcomeActivity is then built and
 * idled until it moves on to MainTabActivity. Backend supplies the server, the activity each step
 * moves to, the waiting and the idling.
 */
package com.lanrotro.zxnews;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrotro.zxnews.Activity.GuideActivity;
import com.lanrotro.zxnews.Activity.MainTabActivity;
import com.lanrotro.zxnews.Activity.WelcomeActivity;
import com.lanrotro.zxnews.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): runs the app on Robolectric against the backend stand-in as a fresh install,
 * the way a user meets it, printing each screen's texts and writing its screenshot to target/screens/.
 * Not part of the test suite (its name matches none of surefire's default includes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * Relative to the working directory; start creates it before the first show.
     */
    private final File dir = new File("target/screens");
    /**
     * Screenshots taken so far; show pre-increments it, so the first file is numbered 01 and file
     * order matches screen order.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        dir.mkdirs();
        BackendServer server = Backend.start();
        try {
            // 首次安装：启动页直接转到引导页
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            GuideActivity guide = Backend.next(welcome);
            System.out.println("== WelcomeActivity: first run, goes straight to the guide");
            ViewPager pager = (ViewPager) guide.findViewById(R.id.activity_guide_view_page);
            settle(guide);
            show(guide, "guide-1");
            // Page 1 is already captured, so swiping starts at page 2; with a one-page adapter the
            // loop does not run.
            for (int page = 2; page <= pager.getAdapter().getCount(); page++) {
                swipeLeft(guide, pager);
                settle(guide);
                show(guide, "guide-" + page);
            }
            // 最后一页：随便看看
            guide.findViewById(R.id.activity_guide_go_to_view).performClick();
            MainTabActivity main = Backend.next(guide);
            settle(main);
            show(main, "main-news");
            // The tabs end on the news tab again, and names must stay index-aligned with tabs.
            int[] tabs = {R.id.activity_main_tab_read, R.id.activity_main_tab_discover,
                    R.id.activity_main_tab_interaction, R.id.activity_main_tab_me, R.id.activity_main_tab_news};
            String[] names = {"read", "discover", "interaction", "me", "news-again"};
            for (int i = 0; i < tabs.length; i++) {
                main.findViewById(tabs[i]).performClick();
                settle(main);
                show(main, "main-" + names[i]);
            }
            // 再次打开应用：启动页（广告）4.2 秒后进入主界面
            WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            Backend.waitFor(() -> again.findViewById(R.id.welcome_goto).isShown());
            settle(again);
            show(again, "welcome");
            // Idles 4200 ms so the welcome screen's 4.2 second delay has passed before asking for
            // the next activity.
            Backend.idle(4200);
            MainTabActivity main2 = Backend.next(again);
            settle(main2);
            show(main2, "main-second-start");
        } finally {
            // Runs even when a step throws, so the server does not outlive the run.
            server.stop();
        }
    }

    // 用手指向左滑一页
    private void swipeLeft(Activity activity, ViewPager pager) {
        // The drag runs along the pager's vertical middle.
        int w = pager.getWidth(), y = pager.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        touch(activity, t, MotionEvent.ACTION_DOWN, w * 0.9f, y);
        // Ten moves of 8% each take x from 90% to 10% of the width, e.g. 324 to 36 px on a 360 px
        // pager, so the last move lands where ACTION_UP is sent; the 15 ms idles spread the drag
        // over about 150 ms.
        for (int i = 1; i <= 10; i++) {
            Backend.idle(15);
            touch(activity, t, MotionEvent.ACTION_MOVE, w * (0.9f - 0.08f * i), y);
        }
        touch(activity, t, MotionEvent.ACTION_UP, w * 0.1f, y);
        // Gives the pager time to finish scrolling to the next page.
        Backend.idle(1000);
    }

    private static void touch(Activity activity, long downTime, int action, float x, float y) {
        // Every event of one gesture shares downTime, the ACTION_DOWN time, while the event time
        // is taken now; metaState is 0.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(e);
        // Returns the pooled event once dispatch is done.
        e.recycle();
    }

    // 让应用的网络回复和图片到达：界面上的文字一秒内不再变化为止
    private void settle(Activity activity) {
        // One-element arrays let the lambda keep state between polls.
        final String[] last = {null};
        final int[] same = {0};
        Backend.waitFor(() -> {
            Backend.idle(50);
            List<String> texts = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), texts);
            String now = texts.toString();
            // The first poll compares against null, so the count starts at 0. Any change in text
            // resets it, and 40 unchanged polls in a row, each after a 50 ms idle, end the wait.
            same[0] = now.equals(last[0]) ? same[0] + 1 : 0;
            last[0] = now;
            return same[0] >= 40;
        });
    }

    // 打印界面上看得见的文字，并保存截图
    private void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        // Sized to the decor view as laid out under the qualifiers in @Config.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // E.g. the third shot named main-news becomes 03-main-news.png.
        File file = new File(dir, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " → " + file);
        System.out.println("   " + String.join(" | ", texts));
    }

    private static void collect(View v, List<String> texts) {
        // A hidden view, or one lying entirely outside the visible area, is skipped along with all
        // its children.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
            // Blank texts are dropped and line breaks flattened, so each screen prints on one
            // line.
            texts.add(((TextView) v).getText().toString().trim().replace('\n', ' '));
        }
        // Depth-first in child index order, so a parent's text precedes its children's.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
