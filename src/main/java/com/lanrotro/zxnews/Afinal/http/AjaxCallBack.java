package com.lanrotro.zxnews.Afinal.http;

/**
 * 网络请求回调，所有方法都在主线程调用：
 * 先 onStart()，然后 onSuccess(返回内容字符串) 或 onFailure 二者之一
 */
public abstract class AjaxCallBack<T> {

    public void onStart() {
    }

    public void onSuccess(T t) {
    }

    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
