// Stand-in for the Tencent MTA analytics SDK's StatReportStrategy: only the value the app uses.
package com.tencent.stat;

public enum StatReportStrategy {
    APP_LAUNCH
}
