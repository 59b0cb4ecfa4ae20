/*
 * Lists JVMs on the executor thread and stores the result in the model's loadedVms, where later
 * refreshes pick it up.
 */
package com.zendeno.frontend.attach;

import java.util.List;

class ListLoadTask implements Runnable {
    final VmTableModel owner;

    ListLoadTask (VmTableModel owner) {
        this.owner = owner;
    }

    @Override
    public void run () {
        List loadedVms = owner.listVms();

        owner.loadedVms = loadedVms;
    }
}
