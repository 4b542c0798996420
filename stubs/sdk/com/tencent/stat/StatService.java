// Stand-in for the Tencent MTA analytics SDK's StatService: no analytics here; every call does nothing.
package com.tencent.stat;

import android.content.Context;

public class StatService {

    /**
     * Records no page visit or session here, unlike the MTA SDK.
     */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
