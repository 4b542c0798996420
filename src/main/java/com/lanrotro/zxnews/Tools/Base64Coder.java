/*
 * Encodes bytes as Base64 text using Android's DEFAULT flags, which keep padding and line breaks.
 */
package com.lanrotro.zxnews.Tools;

import android.util.Base64;

/**
 * Base64 编码（MIME 格式：每 76 个字符换行）
 */
public class Base64Coder {

    public static String encodeLines(byte[] in) {
        return Base64.encodeToString(in, Base64.DEFAULT);
    }
}
