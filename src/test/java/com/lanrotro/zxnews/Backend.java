package com.lanrotro.zxnews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrotro.zxnews.Activity.LoginActivity;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshScrollView;
import com.lanrotro.zxnews.backend.BackendServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in, points the app's HTTP at it through the JVM proxy setting, and drives the host.
 *  The job tests extend it: each test runs against a fresh stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Backend {
    /** The stand-in's seeded user (a moderator of the live pages). */
    public static final String MOBILE = "13800138000";
    public static final String PASSWORD = "123456";

    /**
     * The server for the current test. A test may replace it with a new one, and tearDown stops
     * whichever is current at the end.
     */
    protected BackendServer server;

    @Before
    public void setUp() {
        // This runs before every test, so each test gets a newly started server and proxy ports
        // that point at it again, even if an earlier test changed them.
        server = start();
    }

    @After
    public void tearDown() {
        // The server is stopped before the cleartext check, so a failing check still leaves no
        // server running into the next test.
        server.stop();
        // The expected value is an empty list, so any entry that cleartext() reports fails the
        // test with this message.
        assertEquals("password or login token sent over plain http", new ArrayList<String>(), server.cleartext());
    }

    public static BackendServer start() {
        BackendServer server = BackendServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // The JVM's default nonProxyHosts exempts localhost and 127.*. Clearing it routes those
        // through the proxy as well.
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("https.proxyHost", "127.0.0.1");
        // HTTPS uses its own port. Through a proxy, HttpsURLConnection first sends CONNECT to this
        // port and then runs TLS inside the tunnel.
        System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
        // This setting is process-wide. Every HttpsURLConnection created after it, the app's
        // included, uses the context from BackendServer.tls().
        HttpsURLConnection.setDefaultSSLSocketFactory(BackendServer.tls().getSocketFactory());
        return server;
    }

    /** Runs the main looper until the condition holds: replies come back from the app's HTTP threads. */
    public static void waitFor(Callable<Boolean> condition) {
        // The 15 s deadline runs on the real clock, because the replies come from real threads
        // that the looper's clock does not drive.
        long end = System.nanoTime() + 15_000_000_000L;
        try {
            while (true) {
                // Idling delivers the callbacks that worker threads posted to the main thread.
                // Without it, the condition would never see their results.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // The deadline is checked after the condition, so a condition that becomes true
                // just at the deadline still passes.
                if (System.nanoTime() > end) {
                    throw new AssertionError("timed out waiting");
                }
                // This is a real sleep that lets the HTTP threads progress. The main looper's
                // clock does not move here.
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Logs in through LoginActivity, as a user types and taps. */
    public static void logIn(String mobile, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.activity_login_user_edit)).setText(mobile);
        ((EditText) login.findViewById(R.id.activity_login_password_edit)).setText(password);
        login.findViewById(R.id.activity_login_btn).performClick();
        // Returns once LoginActivity finishes. If it never does, this times out after 15 s.
        waitFor(login::isFinishing);
    }

    /** Starts and shows the activity that {@code from} started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        // getNextStartedActivity removes the intent from the queue. A later next() or screen() on
        // the same activity sees the following start, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        }
        try {
            // This cast is unchecked. If the caller's T does not match the started class, a
            // ClassCastException is thrown at the call site.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // Passing the intent gives the new activity its extras, as a real start would.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, with what falls due in the next millis. */
    public static void idle(long millis) {
        // idleFor moves Robolectric's clock by millis and runs everything that falls due. idle(0)
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The class name of the screen that {@code from} started next. */
    public static String screen(Activity from) {
        // This consumes the intent, as next() does. Calling both for one start makes them see
        // different intents.
        return screen(shadowOf(from).getNextStartedActivity());
    }

    public static String screen(Intent intent) {
        // Throws NullPointerException if nothing was started or the intent names no component.
        return intent.getComponent().getClassName();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts shown in the view, in order; a list's rows taken from its adapter. */
    public static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE adds nothing, and neither do its children, because the
        // recursion stops here.
        if (v.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are skipped, so blank labels do not take a place in the list that menu()
        // indexes.
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            // Footer rows count in a ListView adapter's total, so they are left out. Header rows
            // are not subtracted and are read from position 0.
            int footers = v instanceof ListView ? ((ListView) v).getFooterViewsCount() : 0;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() - footers; i++) {
                // Each row is built fresh from the adapter without a convertView, so rows scrolled
                // off screen are included. The list's own children are not walked.
                texts.addAll(texts(list.getAdapter().getView(i, null, list)));
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return texts;
    }

    public static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Opens the popup menu of a title bar button: its list. */
    public static ListView menu(View button) {
        button.performClick();
        return popup().getContentView().findViewById(R.id.popup_menu_view_list);
    }

    /** Taps the item of that title in the button's popup menu. */
    public static void menu(View button, String title) {
        ListView list = menu(button);
        // The index is a row position only while each row yields exactly one non-empty text. A row
        // with two texts shifts every later index.
        int i = texts(list).indexOf(title);
        assertTrue("no menu item " + title, i >= 0);
        // The clicked view is null, and the position and id are both i.
        list.performItemClick(null, i, i);
        idle(0);
    }

    /** Types into the edit dialog shown (a reply, a profile field) and confirms. */
    public static void typeInDialog(String text) {
        // Takes the latest dialog of any kind. A dialog without these ids gives a
        // NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_edit_tv)).setText(text);
        dialog.findViewById(R.id.dialog_edit_ok_btn).performClick();
    }

    /** Waits for the last refresh to close, then drags a finger over v from the part {@code from} of its height to {@code to}, and lets go. */
    public static void drag(View v, float from, float to) {
        // 1000 ms of looper time lets the animation of an earlier refresh finish before the next
        // gesture.
        idle(1000);
        // from and to are fractions of the height and may exceed 1. For a 1000 px view, pullDown's
        // 0.1 to 1.6 drags from y=100 to y=1600.
        float x = v.getWidth() / 2f, y0 = v.getHeight() * from, y1 = v.getHeight() * to;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        // There are ten evenly spaced moves, 50 ms apart. For 100 to 1600, each move adds 150 px,
        // and the up event comes at 600 ms.
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, y1, 0));
        idle(0);
    }

    /** Pull down to refresh, on the pull-to-refresh view: the finger goes on past its bottom. */
    public static void pullDown(View pull) {
        drag(pull, 0.1f, 1.6f);
    }

    /** Pull up for more: scrolls the page holding v to its end, then drags up over it. */
    public static void pullUp(View v) {
        // Climbs to the nearest PullToRefreshScrollView. It ends in an exception if v has none
        // above it.
        while (!(v instanceof PullToRefreshScrollView)) {
            v = (View) v.getParent();
        }
        ScrollView scroll = ((PullToRefreshScrollView) v).getRefreshableView();
        // ScrollView clamps scrollTo, so scrolling to the child's full height lands on the last
        // reachable position.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        // The drag goes from 90% to 10% of the height, so the finger moves upward at the page's
        // end.
        drag(v, 0.9f, 0.1f);
    }

    /** Scrolls the list to its end and stops there: the list loads more. */
    public static void scrollLoad(ListView list) {
        // This selects the last real row. With 20 rows and 1 footer, the adapter count is 21, so
        // the selection is 19.
        list.setSelection(list.getAdapter().getCount() - 1 - list.getFooterViewsCount());
        // The measure and layout pass applies the selection now, so the visible positions the
        // listener reads are already at the end.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        try {
            // mOnScrollListener is AbsListView's private field. Calling the app's listener with
            // SCROLL_STATE_IDLE acts like a scroll coming to rest there. If no listener is set,
            // this throws NullPointerException.
            Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
            f.setAccessible(true);
            ((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle(0);
    }

    /** The page's script calls local_obj: the page can call only the methods marked @JavascriptInterface. */
    public static void js(WebView web, String method, String arg) {
        Object bridge = shadowOf(web).getJavascriptInterface("local_obj");
        try {
            Method m = bridge.getClass().getMethod(method, String.class);
            // A method without the annotation fails here, even though reflection alone could still
            // call it.
            assertNotNull("page cannot call local_obj." + method, m.getAnnotation(JavascriptInterface.class));
            // This runs on the test's main thread. jsOnPageThread covers calls from another
            // thread.
            m.invoke(bridge, arg);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle(50);
    }

    /** As js, but on a thread of the page's own, as WebView calls local_obj; then the main looper runs. */
    public static void jsOnPageThread(WebView web, String method, String arg) {
        Object bridge = shadowOf(web).getJavascriptInterface("local_obj");
        // A fresh single thread runs each call, never the main one. get() blocks until the call
        // returns and rethrows its failure wrapped.
        ExecutorService page = Executors.newSingleThreadExecutor();
        try {
            page.submit(() -> bridge.getClass().getMethod(method, String.class).invoke(bridge, arg)).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            // Shutting down lets the thread end, so executors do not pile up across calls.
            page.shutdown();
        }
        // Runs on the main looper what the bridge posted from the page thread.
        idle(50);
    }

    /** A link to another site goes to the system browser as it is; the page that is shown stays. */
    public static void outsideLink(Activity screen, WebView web) {
        // The URL is kept so the check can show that the outside link was not loaded into the
        // WebView.
        String shown = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/p?id=1");
        assertEquals(shown, shadowOf(web).getLastLoadedUrl());
        // Reads and consumes the started intent. Its data must be the link unchanged.
        assertEquals("http://other.example/p?id=1", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    /** The body of a page or an API answer, asked of the stand-in directly. */
    public static String fetch(String url) throws Exception {
        // The "\\A" delimiter makes next() return the whole stream. An empty body has no token,
        // hence the "" branch.
        try (InputStream in = new URL(url).openStream(); Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return all.hasNext() ? all.next() : "";
        }
    }

    /** The messages that the page hands to local_obj.sendMessage, from its links and its script, in order. */
    public static List<String> messages(String html) throws Exception {
        // &amp; is decoded last, so "&amp;quot;" becomes "&quot;" and not a quote. Only
        // double-quoted arguments match, and escaped quotes inside them are allowed.
        Matcher m = Pattern.compile("send\\((\"(?:[^\"\\\\]|\\\\.)*\")\\)").matcher(html.replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        List<String> messages = new ArrayList<>();
        while (m.find()) {
            // JSONArray parses the captured literal, so escapes decode. For example, send("a\"b")
            // yields a"b.
            messages.add(new JSONArray("[" + m.group(1) + "]").getString(0));
        }
        return messages;
    }

    public static int broadcasts(String action) {
        int n = 0;
        // The list holds every broadcast the application sent during the test, so the count is
        // cumulative.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                n++;
            }
        }
        return n;
    }

    /** The guide of this version counts as seen: the next start shows the splash screen. */
    public static void guideSeen() {
        Context context = RuntimeEnvironment.getApplication();
        // The key is app_version followed by "has_show_guide", so a different version string shows
        // the guide again. commit() writes synchronously before the next activity reads it.
        context.getSharedPreferences("zxnews", Context.MODE_PRIVATE).edit()
                .putBoolean(context.getString(R.string.app_version) + "has_show_guide", true).commit();
    }
}
