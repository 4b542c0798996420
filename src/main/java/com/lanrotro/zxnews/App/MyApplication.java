/*
 * Keeps one process-wide instance that getInstance returns once onCreate has run, together with a
 * user manager and a crash handler it registers at startup. Two separate lists track activities: a
 * registration group and a general group. Each add method first prunes entries that are already
 * finishing, then appends. The matching finish method calls finish on every entry still in its
 * list, and exit finishes the general group only.
 */
package com.lanrotro.zxnews.App;

import android.app.Activity;
import android.app.Application;

import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Manager.UserManager;
import com.lanrotro.zxnews.Tools.CrashHandler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 *  项目级别全局变量（Application）
 *
 */
public class MyApplication extends Application {
    private UserManager mUserManager = null;
    /**
     * Assigned in onCreate, so getInstance returns null if it is called before the Application has
     * been created.
     */
    private static MyApplication mMyApplication = null;

    /**
     * Activities of the registration flow, closed as a group by finishRegisterActivities and kept
     * apart from the general list used by exit.
     */
    private List<Activity> mRegActivityList = new LinkedList<Activity>();
    private List<Activity> mBaseActivityList = new LinkedList<Activity>();


    public static MyApplication getInstance() {
        return mMyApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMyApplication = this;
        mUserManager = new UserManager(this.getApplicationContext());

        CrashHandler crashHandler = CrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.setDebugMode(true);
        crashHandler.init(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

    }


    // 获取用户
    public UserEntity getCurrentUser() {
        // Builds a new UserManager on each call and returns whatever its find gives.
        return new UserManager(this.getApplicationContext()).find();
    }


    public void addRegisterActivity(Activity registerActivity) {
        // Removal goes through the iterator, because removing through the list inside this loop
        // would throw ConcurrentModificationException.
        for (Iterator<Activity> it = mRegActivityList.iterator(); it.hasNext(); ) {
            if (it.next().isFinishing()) {
                it.remove();
            }
        }
        mRegActivityList.add(registerActivity);
    }

    public void finishRegisterActivities() {
        // Finished activities stay in the list until a later addRegisterActivity prunes them, once
        // their isFinishing reports true.
        for (Activity activity : mRegActivityList) {
            activity.finish();
        }
    }


    public void addActivity(Activity activity) {
        for (Iterator<Activity> it = mBaseActivityList.iterator(); it.hasNext(); ) {
            if (it.next().isFinishing()) {
                it.remove();
            }
        }
        mBaseActivityList.add(activity);
    }

    public void finishActivities() {
        for (Activity activity : mBaseActivityList) {
            activity.finish();
        }
    }

    public void exit() {
        // Only the general list is finished here; activities added through addRegisterActivity are
        // left alone.
        finishActivities();
    }


}
