/*
 * Callbacks for a channel grid's operation-type changes and item-view clicks.
 */
package com.lanrotro.zxnews.Listener;

import android.view.View;

public interface ChannelGridItemOperationListener {
    public void OnOperationTypeChange(int operationType);
    public void OnOperationViewClick(View sourceView, int position);
}
