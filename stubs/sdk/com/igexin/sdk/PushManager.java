// Stand-in for the Getui push SDK's PushManager: no push service here; it only keeps the on/off state and the bound alias.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

    private static final PushManager sInstance = new PushManager();

    private boolean mPushTurnedOn = false;
    private String mAlias;

    public static PushManager getInstance() {
        return sInstance;
    }

    public void initialize(Context context) {
    }

    public void turnOnPush(Context context) {
        mPushTurnedOn = true;
    }

    public void turnOffPush(Context context) {
        mPushTurnedOn = false;
    }

    public boolean isPushTurnedOn() {
        return mPushTurnedOn;
    }

    // no push service: it only keeps the alias (the logged-in user) that the app binds
    public boolean bindAlias(Context context, String alias) {
        mAlias = alias;
        return true;
    }
}
