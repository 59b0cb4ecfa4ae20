/*
 * A Runnable that adds one snapshot to a snapshot list when run; addSnapshot hands it to
 * FrontendUtil.invokeSafely.
 */
package com.zendeno.frontend.comparison;

class OpenSnapshotTask implements Runnable {
    final SnapshotFile snapshot;
    final SnapshotListPanel list;

    OpenSnapshotTask(SnapshotListPanel list, SnapshotFile snapshot) {
        this.list = list;
        this.snapshot = snapshot;
    }

    @Override
    public void run() {
        list.addItem(snapshot);
    }
}
