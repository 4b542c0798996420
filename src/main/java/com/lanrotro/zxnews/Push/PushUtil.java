package com.lanrotro.zxnews.Push;

import com.igexin.sdk.PushManager;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

/**
 * 推送相关工具
 */
public class PushUtil {

    private static final String TAG = "PushUtil";

    // 登录后把推送 clientId 和用户关联；没有 clientId 或没有登录用户时什么都不做
    public static void sendClientIdToServer() {
        MyApplication app = MyApplication.getInstance();
        if (app == null) {
            return;
        }
        String clientId = PushManager.getInstance().getClientid(app);
        if (Global.isEmpty(clientId)) {
            ZxnewsLog.d(TAG, "sendClientIdToServer: no push client id");
            return;
        }
        UserEntity user = app.getUser_2();
        if (user == null || user.getUserId() == null) {
            ZxnewsLog.d(TAG, "sendClientIdToServer: no user");
            return;
        }
        // 项目里没有上报 clientId 的接口地址，不发送
        ZxnewsLog.d(TAG, "sendClientIdToServer: no server API for the client id");
    }
}
