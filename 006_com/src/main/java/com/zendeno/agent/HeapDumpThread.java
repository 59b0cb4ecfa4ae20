/*
 * Thread that triggers a heap dump through ControllerImpl.triggerHeapDump0, passing the four flags
 * taken from its HeapDumpOptions.
 */
package com.zendeno.agent;

import com.zendeno.api.agent.HeapDumpOptions;

final class HeapDumpThread extends Thread {
    final HeapDumpOptions options;

    HeapDumpThread(String s, HeapDumpOptions options) {
        super(s);
        this.options = options;
    }

    public void run() {
        ControllerImpl.triggerHeapDump0(options.isFullGc(), options.isSelectRecorded(), options.isPrimitiveData(), options.isCalculateRetainedSizes());
    }
}
