package com.lanrotro.zxnews;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lanrotro.zxnews.Activity.LoginActivity;
import com.lanrotro.zxnews.backend.BackendServer;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in, points the app's HTTP at it through the JVM proxy setting, and drives the host. */
public final class Backend {
    /** The stand-in's seeded user (a moderator of the live pages). */
    public static final String MOBILE = "13800138000";
    public static final String PASSWORD = "123456";

    private Backend() {
    }

    public static BackendServer start() {
        BackendServer server = BackendServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("http.nonProxyHosts", "");
        return server;
    }

    /** Runs the main looper until the condition holds: replies come back from the app's HTTP threads. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.nanoTime() > end) {
                    throw new AssertionError("timed out waiting");
                }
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
        waitFor(login::isFinishing);
    }

    /** Starts and shows the activity that {@code from} started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        }
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
