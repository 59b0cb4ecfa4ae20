/*
 * Loads an HPROF heap dump through the in-process AbstractLoad path. When the HPROF reader is the
 * active handler, it reports progress and lock state from that reader; otherwise it falls back to
 * the parent.
 */
package com.zendeno.core.connection.command;

import com.zendeno.core.connection.LoadType;
import com.zendeno.core.connection.SessionOptions;
import com.zendeno.core.connection.event.ConnectionHost;
import com.zendeno.core.data.DataSink;
import com.zendeno.core.io.SnapshotReader;
import com.zendeno.core.io.hprof.HprofReader;
import com.zendeno.core.snapshot.DataHandler;

import java.io.File;

public class HprofLoad extends AbstractLoad {
    public HprofLoad(ConnectionHost host, boolean background, File output, SessionOptions
            sessionOptions, DataSink dataSink, File snapshotFile, String snapshotId, boolean fromImport,
            DataHandler dataHandler, File dw)
    {
        super(host, background, output, sessionOptions, dataSink, snapshotFile, snapshotId,
                fromImport, dataHandler, dw);
    }

    @Override public LoadType getLoadType() {
        return LoadType.HPROF;
    }

    @Override public long getBytesReceived() {
        // Blocks until a reader is set. The value is bytes read divided by 1000, so 2,500,000
        // bytes reports 2500.
        SnapshotReader dataHandler= getHandler2();
        if (!(dataHandler instanceof HprofReader))
            return super.getBytesReceived();

        return ((HprofReader)dataHandler).getBytesRead()/ 1000;
    }

    @Override public boolean isLocked() {
        SnapshotReader dataHandler= getHandler2();
        // Any other reader type counts as not locked.
        if (!(dataHandler instanceof HprofReader))
            return false;

        return ((HprofReader)dataHandler).isLocked();
    }
}
