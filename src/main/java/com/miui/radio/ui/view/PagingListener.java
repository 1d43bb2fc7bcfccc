/*
 * Callback a paging list or grid uses to ask its owner for more items.
 */
package com.miui.radio.ui.view;

public interface PagingListener {
    void onStartLoading();
}
