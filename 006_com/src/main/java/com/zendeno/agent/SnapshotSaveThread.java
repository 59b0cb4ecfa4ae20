/*
 * Thread that passes the snapshot path as native bytes, together with the shared Java collector,
 * to saveSnapshot0. Only after that call returns does it run AnalysisFiles.cleanAnalysis on the
 * same file.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.AnalysisFiles;
import com.zendeno.agent.util.NativeStringCodec;

import java.io.File;

final class SnapshotSaveThread extends Thread {
    final File snapshotFile;

    SnapshotSaveThread(String s, File snapshotFile) {
        super(s);
        this.snapshotFile = snapshotFile;
    }

    public void run() {
        ControllerImpl.saveSnapshot0(NativeStringCodec.getPathBytes(snapshotFile, true), ProbeHandler.getJavaCollector());
        AnalysisFiles.cleanAnalysis(snapshotFile);
    }
}
