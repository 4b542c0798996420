// Stand-in for the Tencent MTA analytics SDK's StatConfig: no analytics here; every call does nothing.
package com.tencent.stat;

public class StatConfig {

    public static void setDebugEnable(boolean enable) {
    }

    /**
     * Catches no uncaught exceptions here, unlike the MTA SDK, which reports crashes when enabled.
     */
    public static void setAutoExceptionCaught(boolean enable) {
    }

    public static void setStatSendStrategy(StatReportStrategy strategy) {
    }
}
