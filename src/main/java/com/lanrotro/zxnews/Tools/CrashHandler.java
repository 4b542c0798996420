/*
 * Installs a process-wide handler for uncaught exceptions that writes each crash's stack trace to
 * a timestamped file in the app's private files directory, then passes the exception on to
 * whichever handler was installed before. Callers get the single shared instance, may call
 * setDebugMode, and must call init with a Context before a crash for the report to be saved. Any
 * failure while building or saving the report is swallowed so that the earlier handler still
 * receives the exception.
 */
package com.lanrotro.zxnews.Tools;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 全局未捕获异常处理：保存崩溃日志后交给系统默认处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    /**
     * Created eagerly, so every caller shares the same context, previous handler and debug flag.
     */
    private static CrashHandler mInstance = new CrashHandler();

    /**
     * Null when no default handler existed before init; then nothing runs after the report is
     * saved.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;
    /**
     * When true, the report also goes to ZxnewsLog.e, which prints only while ZxnewsLog.DEBUG is
     * true.
     */
    private boolean mDebugMode = false;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return mInstance;
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    /**
     * Each call replaces the stored context; a null context makes saveReport skip writing.
     */
    public void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // 重复 init 时不要把自己当成默认处理器
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Catching Throwable here guarantees the delegation below is still reached even if
        // building or writing the report fails.
        try {
            String report = buildReport(ex);
            if (mDebugMode) {
                ZxnewsLog.e(TAG, report);
            }
            saveReport(report);
        } catch (Throwable t) {
            // 保存失败不影响后续处理
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private String buildReport(Throwable ex) {
        StringBuilder sb = new StringBuilder();
        // Produces text such as "time=123" on the first line, followed by the full stack trace as
        // printStackTrace writes it.
        sb.append("time=").append(System.currentTimeMillis()).append('\n');
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        pw.close();
        sb.append(sw.toString());
        return sb.toString();
    }

    // 保存到 <files>/crash/crash-<时间>.log
    private void saveReport(String report) throws Exception {
        // Returns without writing when init was never called.
        if (mContext == null) {
            return;
        }
        File dir = new File(mContext.getFilesDir(), "crash");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, "crash-" + System.currentTimeMillis() + ".log");
        FileOutputStream fos = new FileOutputStream(file);
        try {
            // The explicit UTF-8 keeps the file bytes independent of the platform default charset.
            fos.write(report.getBytes("UTF-8"));
        } finally {
            fos.close();
        }
    }
}
