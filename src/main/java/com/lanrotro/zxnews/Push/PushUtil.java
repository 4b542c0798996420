package com.lanrotro.zxnews.Push;

import com.igexin.sdk.PushManager;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

/**
 * 推送相关工具
 */
public class PushUtil {

    private static final String TAG = "PushUtil";

    // 登录后把用户交给推送SDK（以用户id为别名）；项目里没有上报 clientId 的接口地址，不向服务器发送
    public static void sendClientIdToServer() {
        MyApplication app = MyApplication.getInstance();
        // There is no application instance yet, so nothing is bound.
        if (app == null) {
            return;
        }
        UserEntity user = app.getCurrentUser();
        if (user == null || user.getUserId() == null) {
            ZxnewsLog.d(TAG, "sendClientIdToServer: no user");
            return;
        }
        // The alias is the user id as text; it is bound only when a user with an id is logged in.
        PushManager.getInstance().bindAlias(app, "" + user.getUserId());
    }
}
