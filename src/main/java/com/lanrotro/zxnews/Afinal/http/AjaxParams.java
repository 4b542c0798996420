/*
 * Collects form fields in insertion order and builds the URL-encoded UTF-8 body that
 * FinalHttp.post sends; toString gives the same k=v&k=v layout without encoding.
 */
package com.lanrotro.zxnews.Afinal.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POST 表单参数（按加入顺序，UTF-8 编码）
 */
public class AjaxParams {

    /**
     * Putting an existing key again replaces its value but keeps its first position.
     */
    private LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

    public AjaxParams() {
    }

    // value 为 null 时不发送该字段
    public void put(String key, String value) {
        // A null key is ignored, so encoding never sees a null key or value.
        if (key == null) {
            return;
        }
        if (value == null) {
            mParams.remove(key);
            return;
        }
        mParams.put(key, value);
    }

    // 编码后的请求体 k1=v1&k2=v2
    public String getParamString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append('=');
                // Example: fields q="a b" and n="1&2" produce q=a+b&n=1%262.
                sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 always exists
        }
        return sb.toString();
    }

    // 日志用 k1=v1&k2=v2
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }
}
