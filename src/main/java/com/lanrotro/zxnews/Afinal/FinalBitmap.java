/*
 * Loads network images into views off the main thread, using two cache levels shared by every
 * instance. The memory level is an LruCache of decoded bitmaps keyed by address and target size.
 * The disk level is files under the app cache directory, named by the MD5 of the address.
 * doDisplay checks memory and shows the loading image. A three-thread pool then reads the disk
 * file or downloads the image, decodes it with a sample size for the target, and posts the result
 * to the main thread. sViewRequests holds each view's latest key, so results meant for a reused
 * view are dropped.
 */
package com.lanrotro.zxnews.Afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 异步加载网络图片：内存 LRU 缓存 + 磁盘缓存（各实例共用），显示配置属于每个实例
 */
public class FinalBitmap {

    private static final String TAG = "FinalBitmap";

    // 磁盘缓存目录名（位于 getCacheDir() 下，FileManager 清理缓存时一并清除）
    private static final String DISK_CACHE_DIR_NAME = "images";

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 20 * 1000;

    /**
     * Created once, by the first constructor under the class lock, and shared afterwards. Its size
     * is counted in kilobytes.
     */
    private static LruCache<String, Bitmap> sMemoryCache;

    // 每个 View 最近一次请求的地址，用于丢弃复用 View 的过期结果（只在主线程访问）
    private static final Map<View, String> sViewRequests = new WeakHashMap<View, String>();

    /**
     * Three daemon threads, one step below normal priority. At most three loads run at once, and
     * the threads never keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        private int mCount = 0;

        @Override
        public synchronized Thread newThread(Runnable r) {
            Thread t = new Thread(r, "FinalBitmap #" + (++mCount));
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        }
    });

    private Context mContext;
    private Handler mHandler;
    private int mLoadingImage = 0;
    private int mLoadfailImage = 0;
    private int mMaxWidth = 0;
    private int mMaxHeight = 0;

    private FinalBitmap(Context context) {
        // Keeping the application context means the instance doesn't keep the passed activity
        // reachable from pending callbacks.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mHandler = new Handler(Looper.getMainLooper());
        synchronized (FinalBitmap.class) {
            if (sMemoryCache == null) {
                // One eighth of the heap limit, in kilobytes: a 64 MB limit gives 65536 / 8 = 8192
                // KB of bitmaps.
                int maxSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
                sMemoryCache = new LruCache<String, Bitmap>(maxSize) {
                    @Override
                    protected int sizeOf(String key, Bitmap bitmap) {
                        // Cost in kilobytes to match maxSize, and at least 1 so small bitmaps
                        // still count. Rows of 1920 bytes times 800 rows is 1,536,000 bytes, or
                        // 1500 KB.
                        return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
                    }
                };
            }
        }
    }

    public static FinalBitmap create(Context context) {
        return new FinalBitmap(context);
    }

    public static File getDiskCacheDir(Context context) {
        return new File(context.getCacheDir(), DISK_CACHE_DIR_NAME);
    }

    public FinalBitmap configLoadingImage(int resId) {
        mLoadingImage = resId;
        return this;
    }

    public FinalBitmap configLoadfailImage(int resId) {
        mLoadfailImage = resId;
        return this;
    }

    public FinalBitmap configBitmapMaxWidth(int width) {
        mMaxWidth = width;
        return this;
    }

    public FinalBitmap configBitmapMaxHeight(int height) {
        mMaxHeight = height;
        return this;
    }

    public void display(View view, String url) {
        doDisplay(view, url, 0, 0, mLoadingImage, mLoadfailImage);
    }

    public void display(View view, String url, int width, int height) {
        doDisplay(view, url, width, height, mLoadingImage, mLoadfailImage);
    }

    // placeholder 只用于这一次调用（加载中和失败时显示）
    public void display(View view, String url, int width, int height, int placeholder) {
        doDisplay(view, url, width, height, placeholder, placeholder);
    }

    private void doDisplay(final View view, final String url, int width, int height,
                           int loadingRes, final int failRes) {
        if (view == null) {
            return;
        }
        // A zero fail image falls back to the loading image. If that is also 0, an ImageView is
        // cleared and a background is left as it was.
        final int failImage = failRes != 0 ? failRes : loadingRes;
        if (url == null || url.trim().length() == 0) {
            // With the entry removed, any pending result for this view fails the key check and is
            // dropped.
            sViewRequests.remove(view);
            setResource(view, failImage);
            return;
        }

        // 宽高 <= 0（MATCH_PARENT / WRAP_CONTENT）视为未指定
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Size falls back from the argument, to the configured maximum, to the screen. Width 0
        // with no maximum on a 1080x1920 screen gives key "url#1080x1920", so one address shown at
        // two sizes takes two cache entries.
        final int reqWidth = width > 0 ? width : (mMaxWidth > 0 ? mMaxWidth : dm.widthPixels);
        final int reqHeight = height > 0 ? height : (mMaxHeight > 0 ? mMaxHeight : dm.heightPixels);
        final String key = url + "#" + reqWidth + "x" + reqHeight;

        // Recorded before the memory check, so a cache hit also cancels an older request still in
        // flight for this view.
        sViewRequests.put(view, key);
        Bitmap cached = sMemoryCache.get(key);
        if (cached != null) {
            setBitmap(view, cached);
            return;
        }
        setResource(view, loadingRes);

        final File cacheDir = getDiskCacheDir(mContext);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(url, cacheDir, reqWidth, reqHeight);
                if (bitmap != null) {
                    // Cached even if the view has moved on, so a later request for the same key is
                    // served from memory.
                    sMemoryCache.put(key, bitmap);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // View 已被复用去显示别的地址，丢弃
                        if (!key.equals(sViewRequests.get(view))) {
                            return;
                        }
                        if (bitmap != null) {
                            setBitmap(view, bitmap);
                        } else {
                            setResource(view, failImage);
                        }
                    }
                });
            }
        });
    }

    private void setBitmap(View view, Bitmap bitmap) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        } else {
            view.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
        }
    }

    private void setResource(View view, int resId) {
        if (view instanceof ImageView) {
            if (resId != 0) {
                ((ImageView) view).setImageResource(resId);
            } else {
                ((ImageView) view).setImageDrawable(null);
            }
        } else if (resId != 0) {
            view.setBackgroundResource(resId);
        }
    }

    // 后台线程：先读磁盘缓存，没有再下载
    private static Bitmap loadBitmap(String url, File cacheDir, int reqWidth, int reqHeight) {
        // Throwable is caught, so an OutOfMemoryError while decoding also ends as null and shows
        // the fail image.
        try {
            byte[] data = null;
            File file = new File(cacheDir, md5(url));
            if (file.exists()) {
                data = readAll(new FileInputStream(file));
            }
            // An empty cache file is treated as missing, and the image is downloaded again.
            if (data == null || data.length == 0) {
                data = download(url);
                if (data == null) {
                    return null;
                }
                saveToDisk(cacheDir, file, data);
            }
            return decode(data, reqWidth, reqHeight);
        } catch (Throwable e) {
            ZxnewsLog.d(TAG, "loadBitmap failed: " + e);
            return null;
        }
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            // Redirects are followed by the connection, so this is the final response's status;
            // only 2xx bodies are read.
            if (code < 200 || code >= 300) {
                ZxnewsLog.d(TAG, "download response code = " + code);
                return null;
            }
            return readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    private static void saveToDisk(File cacheDir, File file, byte[] data) {
        try {
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // Writing to a ".tmp" file and renaming it means the final name appears only after the
            // whole write. Errors are only logged, and the downloaded data is still decoded.
            File tmp = new File(cacheDir, file.getName() + ".tmp");
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
            tmp.renameTo(file);
        } catch (IOException e) {
            ZxnewsLog.d(TAG, "saveToDisk failed: " + e);
        }
    }

    // 按要求尺寸缩小采样
    private static Bitmap decode(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        // Zero bounds mean the data could not be decoded as an image. The sample size stays 1, and
        // the full decode returns null.
        if (options.outWidth > 0 && options.outHeight > 0) {
            // Doubles while both halved sides still cover the request. For 4000x3000 into 1000x700
            // it goes 1, 2, 4 and stops, since 4000 / 8 = 500 < 1000.
            while (options.outWidth / (sampleSize * 2) >= reqWidth
                    && options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static byte[] readAll(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            return bos.toByteArray();
        } finally {
            is.close();
        }
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, giving 32-character file names.
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // If hashing fails, the string's hashCode serves as the file name; different addresses
            // can share it.
            return String.valueOf(s.hashCode());
        }
    }
}
