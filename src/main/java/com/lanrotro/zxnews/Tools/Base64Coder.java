package com.lanrotro.zxnews.Tools;

/**
 * Base64 编码（MIME 格式：每 76 个字符换行）
 */
public class Base64Coder {

    private static final char[] MAP = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();

    private static final int LINE_LENGTH = 76;

    // 编码并按 76 个字符换行（与 android.util.Base64.DEFAULT 相同）
    public static String encodeLines(byte[] in) {
        StringBuilder sb = new StringBuilder();
        int lineLen = 0;
        for (int i = 0; i < in.length; i += 3) {
            int b0 = in[i] & 0xff;
            int b1 = i + 1 < in.length ? in[i + 1] & 0xff : 0;
            int b2 = i + 2 < in.length ? in[i + 2] & 0xff : 0;
            sb.append(MAP[b0 >>> 2]);
            sb.append(MAP[((b0 & 0x03) << 4) | (b1 >>> 4)]);
            sb.append(i + 1 < in.length ? MAP[((b1 & 0x0f) << 2) | (b2 >>> 6)] : '=');
            sb.append(i + 2 < in.length ? MAP[b2 & 0x3f] : '=');
            lineLen += 4;
            if (lineLen >= LINE_LENGTH) {
                sb.append('\n');
                lineLen = 0;
            }
        }
        if (lineLen > 0) {
            sb.append('\n');
        }
        return sb.toString();
    }
}
