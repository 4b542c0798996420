// Stand-in for the Getui push SDK's PushManager: no push service here; it only keeps the on/off state.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

    private static final PushManager sInstance = new PushManager();

    private boolean mPushTurnedOn = false;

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

    // no push service, so no client id
    public String getClientid(Context context) {
        return null;
    }
}
