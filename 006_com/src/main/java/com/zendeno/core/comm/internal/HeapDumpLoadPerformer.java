/*
 * Loads an HPROF or PHD heap dump on its own thread and hands the result to the owning
 * SnapshotCommunication through setHeapDump. A gzip-compressed input is first expanded into a
 * temporary file, and both the original file and that copy go to the snapshot constructor. Which
 * snapshot class is built depends on the format the communication object reports from negotiate().
 * Any failure, including a SnapshotAbortException, ends in setHeapDump(null), so code waiting in
 * SnapshotCommunication.getBackend is still woken.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.heapdump2.PhdHeapSnapshot;
import com.zendeno.core.heap.hprof.HprofSnapshot;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.core.comm.FileFormat;
import com.zendeno.core.comm.response.SnapshotLoadResponse;
import com.welneria.framework.io.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class HeapDumpLoadPerformer extends SnapshotLoadPerformer {
    private CommConfig loadMode;

    public HeapDumpLoadPerformer(File file, SnapshotCommunication agentCommunication, CommConfig loadMode, int usedSections) {
        super(file, agentCommunication, usedSections);
        this.loadMode = loadMode;
    }

    @Override
    public synchronized void run() {
        try {
            File tmpUncompressed = null;
            // Only the ".gz" and ".hpz" suffixes trigger decompression; for any other name
            // tmpUncompressed stays null and the snapshot reads this.file directly.
            if(this.file.getName().endsWith(".gz") || this.file.getName().endsWith(".hpz")) {
                tmpUncompressed = File.createTempFile("jpu", ".dmp");
                InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(this.file)));
                OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpUncompressed));
                FileUtils.copyStream(in, out);
                in.close();
                out.close();
            }

            // negotiate() is fixed per subclass: HprofLoadPerformer returns HPROF and
            // PhdLoadPerformer returns PHD.
            if(this.agentCommunication.negotiate() == FileFormat.HPROF) {
                this.setHeapDump(new HprofSnapshot(this.agentCommunication, this.loadMode, this.getUsedSections(), this.file, tmpUncompressed));
            } else if(this.agentCommunication.negotiate() == FileFormat.PHD) {
                this.setHeapDump(new PhdHeapSnapshot(this.agentCommunication, this.loadMode, this.getUsedSections(), this.file, tmpUncompressed));
            }
        } catch (SnapshotAbortException abort) {
            // An abort is expected, so no stack trace is printed, unlike the generic case below.
            this.setHeapDump(null);
        } catch (Throwable e) {
            e.printStackTrace();
            this.setHeapDump(null);
        }

    }

    /**
     * Nothing to do here; the snapshot is built in run(), not from a load response.
     */
    @Override
    public void snapshotLoaded(SnapshotLoadResponse response) throws IOException {
    }
}
