/*
 * Thread that saves a snapshot to ControllerImpl.shutdownSnapshotFile, passing true as the flag.
 */
package com.zendeno.agent;

final class ShutdownSnapshotThread extends Thread {
    ShutdownSnapshotThread(String s) {
        super(s);
    }

    public void run() {
        ControllerImpl.saveSnapshot(ControllerImpl.shutdownSnapshotFile, true);
    }
}
