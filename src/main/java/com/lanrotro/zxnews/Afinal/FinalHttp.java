/*
 * Runs HTTP GET and form POST requests on a shared pool of worker threads and hands the outcome
 * back through an AjaxCallBack on the main thread. Both get and post go through request, which
 * calls onStart on the main thread and only then queues execute on the pool. execute opens an
 * HttpURLConnection, writes the UTF-8 form body when there is one, and reads a 2xx response as a
 * UTF-8 string. Every result execute catches is posted through mHandler, so onSuccess or onFailure
 * runs on the main thread after onStart.
 */
package com.lanrotro.zxnews.Afinal;

import android.os.Handler;
import android.os.Looper;

import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 异步 HTTP 请求（HttpURLConnection + 线程池），回调都在主线程
 */
public class FinalHttp {

    private static final String TAG = "FinalHttp";

    /**
     * Both values are in milliseconds (15 s); either timeout surfaces as the
     * SocketTimeoutException caught in execute.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 15 * 1000;

    /**
     * Static, so all FinalHttp instances share it: at most five requests run at once and later
     * tasks wait in the pool's queue; daemon threads do not hold the process open.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(5, new ThreadFactory() {
        // Numbers thread names starting at 1; newThread is synchronized so two threads created at
        // once never get the same number.
        private int mCount = 0;

        @Override
        public synchronized Thread newThread(Runnable r) {
            Thread t = new Thread(r, "FinalHttp #" + (++mCount));
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Bound to the main looper, so every Runnable posted here runs on the main thread.
     */
    private Handler mHandler;

    public FinalHttp() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void get(String url, AjaxCallBack<? extends Object> callBack) {
        request("GET", url, null, callBack);
    }

    public void post(String url, AjaxParams params, AjaxCallBack<? extends Object> callBack) {
        // A null params still sends a POST with an empty body, because execute skips writing only
        // when body is null, which is what get passes.
        request("POST", url, params == null ? "" : params.getParamString(), callBack);
    }

    @SuppressWarnings("unchecked")
    private void request(final String method, final String url, final String body,
                         AjaxCallBack<? extends Object> cb) {
        // The response always reaches onSuccess as a String, so callers are expected to type their
        // callback with String.
        final AjaxCallBack<Object> callBack = (AjaxCallBack<Object>) cb;
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                execute(method, url, body, callBack);
            }
        };
        // onStart 在主线程、在请求之前
        Runnable start = new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onStart();
                }
                EXECUTOR.execute(task);
            }
        };
        // On the main thread, onStart runs before request returns; from any other thread the start
        // step is posted instead, so onStart still comes before the network work.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start.run();
        } else {
            mHandler.post(start);
        }
    }

    private void execute(String method, String url, String body, final AjaxCallBack<Object> callBack) {
        ZxnewsLog.d(TAG, method + " " + url);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod(method);
            if (body != null) {
                byte[] data = body.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Must be set before getOutputStream; the length is taken from the encoded bytes,
                // not the string, so multi-byte characters are counted correctly.
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(data);
                } finally {
                    os.close();
                }
            }
            // Sends the request if needed and blocks for the status line; a 3xx that is not
            // followed automatically (for example, a change of protocol) also lands in the failure
            // branch below.
            final int code = conn.getResponseCode();
            // Only 200–299 counts as success; for example, 404 posts onFailure(IOException("HTTP
            // 404"), 404, message) and the body is never read.
            if (code < 200 || code >= 300) {
                ZxnewsLog.d(TAG, "response code = " + code + " url = " + url);
                final String msg = "服务器响应错误（" + code + "）";
                postFailure(callBack, new IOException("HTTP " + code), code, msg);
                return;
            }
            // The body is read on the worker thread; only the finished string is handed to the
            // main thread.
            final String result = readBody(conn.getInputStream());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callBack != null) {
                        callBack.onSuccess(result);
                    }
                }
            });
        } catch (SocketTimeoutException e) {
            // Must be caught before IOException, its superclass, to get its own message; failures
            // other than an HTTP status report code 0.
            postFailure(callBack, e, 0, "网络连接超时，请稍后重试");
        } catch (IOException e) {
            ZxnewsLog.d(TAG, "request failed: " + e);
            postFailure(callBack, e, 0, "网络连接失败，请检查网络");
        } catch (Exception e) {
            // Covers any other Exception, for example a ClassCastException when the URL's
            // connection is not an HttpURLConnection; uses a generic message when the exception
            // has none.
            ZxnewsLog.d(TAG, "request failed: " + e);
            postFailure(callBack, e, 0, e.getMessage() == null ? "请求失败" : e.getMessage());
        } finally {
            // Runs on every path, including the early return for a non-2xx code.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Posts rather than calls directly, so onFailure always runs on the main thread; a null
     * callBack drops the result.
     */
    private void postFailure(final AjaxCallBack<Object> callBack, final Throwable t, final int code,
                             final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onFailure(t, code, msg);
                }
            }
        });
    }

    /**
     * Reads to end of stream in 4 KB chunks and decodes all the bytes once, so a UTF-8 character
     * split across two chunks still decodes correctly; the stream is closed even if a read throws.
     */
    private static String readBody(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            return new String(bos.toByteArray(), "UTF-8");
        } finally {
            is.close();
        }
    }
}
