/*
 * Single callback that reports a channel grid view's new operation type.
 */
package com.lanrotro.zxnews.Listener;

public interface OnChannelGridViewOperationTypeChangeListener {
    public void onOperationTypeChange(int operationType);
}
