/*
 * Holds the app's custom permission name as a string constant.
 */
package com.lanrotro.zxnews;

public final class Manifest {
    public static final class permission {
        public static final String zxnews = "getui.permission.GetuiService.com.lanrotro.zxnews";
    }
}
