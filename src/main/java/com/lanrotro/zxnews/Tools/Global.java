/*
 * Static helpers shared across the app: a blank-string test, toasts, a web text-size setting kept
 * in SharedPreferences, keyboard hiding, clipboard copy, QR code bitmaps and saving a bitmap as a
 * PNG. Both QR methods go through encodeQRCode, which asks ZXing for a bit matrix and turns it
 * into an opaque black-and-white ARGB bitmap. createBitmap then draws a logo over the centre of
 * that bitmap. Every QR path returns null rather than throwing when the content is blank, the size
 * is not positive or encoding fails.
 */
package com.lanrotro.zxnews.Tools;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 全局工具方法
 */
public class Global {

    private static final String TAG = "Global";

    private static final String SP_NAME = "zxnews";
    private static final String SP_KEY_WEB_VIEW_TEXT_SIZE = "web_view_text_size";

    // 二维码默认尺寸
    private static final int QR_CODE_SIZE = 400;

    /**
     * Whitespace-only input counts as empty, for example "  " trims to length 0 and returns true.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static int getPhoneAndroidSDK() {
        return Build.VERSION.SDK_INT;
    }

    // 网页字号：0 最大，1 正常，2 较小
    public static int getWebViewTextSizeFromSP(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Returns 1 (normal) when nothing has been stored yet; the setter stores any int without
        // range checks.
        return sp.getInt(SP_KEY_WEB_VIEW_TEXT_SIZE, 1);
    }

    public static void setWebViewTextSizeToSP(Context context, int index) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously and blocks the calling thread until the value is persisted.
        sp.edit().putInt(SP_KEY_WEB_VIEW_TEXT_SIZE, index).commit();
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // Falling back to the decor view supplies a window token even when no view has focus.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // 复制到剪贴板（可能在 JavaBridge 线程调用，切回主线程）
    public static void clipBoard(Context context, final String text) {
        // The application context keeps the posted task from holding on to the caller's activity.
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cm = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    // A null text is copied as an empty string.
                    cm.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
                    Toast.makeText(appContext, "已复制", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // 生成二维码图片
    public static Bitmap Create2DCode(String content, int width, int height) {
        // Uses level M error correction at the requested size; returns null under the same
        // conditions as encodeQRCode.
        return encodeQRCode(content, width, height, ErrorCorrectionLevel.M);
    }

    // 生成中间带 logo 的二维码
    public static Bitmap createBitmap(String content, Bitmap logo) {
        Bitmap qr = encodeQRCode(content, QR_CODE_SIZE, QR_CODE_SIZE, ErrorCorrectionLevel.H);
        // Returns the plain QR code, which may itself be null, when the logo is missing or has no
        // pixels.
        if (qr == null || logo == null || logo.getWidth() <= 0 || logo.getHeight() <= 0) {
            return qr;
        }
        // Canvas needs a mutable bitmap, and copy with the mutable flag set guarantees one.
        Bitmap result = qr.copy(Bitmap.Config.ARGB_8888, true);
        // logo 占二维码的 1/5
        int logoSize = QR_CODE_SIZE / 5;
        // With the size 400, logoSize is 80 and left is (400-80)/2 = 160, so the logo is scaled
        // into the square from 160 to 240 on both axes.
        int left = (QR_CODE_SIZE - logoSize) / 2;
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(logo, null, new Rect(left, left, left + logoSize, left + logoSize), null);
        return result;
    }

    private static Bitmap encodeQRCode(String content, int width, int height, ErrorCorrectionLevel level) {
        if (isEmpty(content) || width <= 0 || height <= 0) {
            return null;
        }
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // Level H is the strongest correction level and tolerates the most damaged modules,
            // which is what the logo overlay in createBitmap produces.
            hints.put(EncodeHintType.ERROR_CORRECTION, level);
            // Keeps a quiet zone of one module instead of ZXing's default of four.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // The loops read only the top-left width×height cells of the matrix.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major index, so with width 400 the cell at x=3, y=2 lands at 2*400+3 =
                    // 803; set cells become opaque black and the rest opaque white.
                    pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals width because the pixel array has no row padding.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            ZxnewsLog.d(TAG, "encodeQRCode failed: " + e.getMessage());
            return null;
        }
    }

    // 保存图片到 <外部存储>/<包名>/<时间>.png
    public static void writeBitmap(Context context, Bitmap bitmap, boolean showResult) {
        boolean ok = false;
        String path = null;
        if (bitmap != null) {
            try {
                // The folder is named after the package and sits directly under the external
                // storage root.
                String filePath = Environment.getExternalStorageDirectory() + "/"
                        + context.getPackageName() + "/";
                File dir = new File(filePath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The file name is the current epoch time in milliseconds.
                path = filePath + System.currentTimeMillis() + ".png";
                FileOutputStream fos = new FileOutputStream(path);
                try {
                    ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
                ZxnewsLog.d(TAG, "writeBitmap failed: " + e.getMessage());
                ok = false;
            }
        }
        // path stays null when the bitmap was null, and that case also counts as a failure.
        ZxnewsLog.d(TAG, "writeBitmap path = " + path + " ok = " + ok);
        // Toasts only when asked; a null bitmap shows the failure message.
        if (showResult) {
            if (ok) {
                Toast.makeText(context, "图片已保存至：" + path, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "图片保存失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
