/*
 * Receives a thread selection filter, a refresh request and a close notification.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.frontend.d.b.thread.ThreadSelection;

public interface PayloadListener {

    void onSelection(ThreadSelection filter);

    void onRefresh();

    void onClose();

}
