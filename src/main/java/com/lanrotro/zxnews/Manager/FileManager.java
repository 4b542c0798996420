/*
 * Measures and empties the app's cache directories through a single shared instance. Both
 * getCacheSize and clearCache use getCacheDirs, so they cover the same set with nested directories
 * removed. The size is a recursive sum formatted for display. Clearing deletes everything inside
 * each directory but keeps the directories themselves.
 */
package com.lanrotro.zxnews.Manager;

import android.content.Context;

import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 缓存管理：计算和清理缓存
 * 只处理缓存目录（内部缓存、外部缓存、图片缓存；WebView 的缓存也在内部缓存目录下），
 * 不动数据库、SharedPreferences 和用户保存的图片
 */
public class FileManager {

    private static final String TAG = "FileManager";

    /**
     * Created eagerly; the class holds no state, so the one instance is shared by all callers.
     */
    private static FileManager mInstance = new FileManager();

    private FileManager() {
    }

    public static FileManager getInstance() {
        return mInstance;
    }

    // 缓存大小，如 "0B"、"512KB"、"3.2MB"
    public String getCacheSize(Context context) {
        long size = 0;
        for (File dir : getCacheDirs(context)) {
            size += getFolderSize(dir);
        }
        return formatSize(size);
    }

    public void clearCache(Context context) {
        for (File dir : getCacheDirs(context)) {
            deleteChildren(dir);
        }
        ZxnewsLog.d(TAG, "clearCache done");
    }

    // 要统计/清理的目录，已包含在前面目录里的不重复计算
    private List<File> getCacheDirs(Context context) {
        List<File> dirs = new ArrayList<File>();
        // getExternalCacheDir returns null when external storage is not available. Null entries
        // are skipped.
        File[] candidates = {context.getCacheDir(), context.getExternalCacheDir(),
                FinalBitmap.getDiskCacheDir(context)};
        for (File f : candidates) {
            if (f == null) {
                continue;
            }
            boolean contained = false;
            for (File d : dirs) {
                // Each candidate is checked against the directories already accepted, so the order
                // here matters. The separator check means a path like /cache2 is not taken to be
                // inside /cache, while /cache/images is.
                if (f.getAbsolutePath().startsWith(d.getAbsolutePath() + File.separator)
                        || f.getAbsolutePath().equals(d.getAbsolutePath())) {
                    contained = true;
                }
            }
            if (!contained) {
                dirs.add(f);
            }
        }
        return dirs;
    }

    private long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        // A plain file contributes its length.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null when a folder cannot be listed, and that folder then counts as 0.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    // 删除目录下的所有内容，保留目录本身
    private void deleteChildren(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // A directory is emptied before it is deleted, because File.delete does not remove
                // a non-empty directory. The result of delete is ignored, so files that cannot be
                // deleted stay without any error.
                deleteChildren(child);
            }
            child.delete();
        }
    }

    /**
     * Values under 1 MB use whole units from integer division, so 1500 gives "1KB". Larger values
     * keep one decimal, so 3355443 gives "3.2MB". Locale.US keeps the decimal point a dot.
     */
    private String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            return (size / 1024) + "KB";
        }
        if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fMB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.1fGB", size / (1024.0 * 1024 * 1024));
    }
}
