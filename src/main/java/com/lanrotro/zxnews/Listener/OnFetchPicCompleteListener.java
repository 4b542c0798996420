/*
 * Single callback that delivers a fetched picture as a Bitmap.
 */
package com.lanrotro.zxnews.Listener;

import android.graphics.Bitmap;

public interface OnFetchPicCompleteListener {
    public void OnFetchPicComplete(Bitmap bitmap);
}
