/*
 * Local connection whose LoadPerformer loads a snapshot file on its own thread. After connecting
 * it requests GET_LOAD_DATA, records the snapshot version of the LoadDataResponse and hands that
 * response to the loader. getHeapDump blocks on a private lock until setHeapDump is called, which
 * wakes all waiters.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.ConnectionMode;
import com.zendeno.core.comm.PointerReader;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.event.ConnectionListener;
import com.zendeno.core.comm.response.LoadDataResponse;
import com.zendeno.core.comm.response.Response;
import com.zendeno.core.heap.HeapAnalysis;
import com.zendeno.core.heap.HeapDump;
import com.zendeno.core.snapshot.SnapshotSource;

import java.io.File;
import java.io.IOException;

public class SnapshotConnection extends SocketConnection {

    private final Object lock = new Object();
    protected LoadPerformer loadPerformer;
    protected SnapshotSource snapshotSource;
    protected int snapshotVersion;
    

    public SnapshotConnection(ConnectionListener connectionListener, ConnectionMode connectionMode, File file, 
            int flags, SnapshotSource snapshotSource, File heapDumpFile) {
      super(connectionListener, connectionMode, null, -1, 10000, false);
        
        useLocalDefaults();
        // createLoadPerformer is overridable and runs before snapshotSource is assigned, so
        // overrides must not use that field; the loader thread starts only after both are set.
        loadPerformer = createLoadPerformer(file, flags, heapDumpFile);
        this.snapshotSource = snapshotSource;
        new Thread(loadPerformer, "zendeno_LoadPerformer").start();
    }

    public File getSnapshotFile() {
        return loadPerformer.getFile();
    }

    public boolean checkSnapshot() {
        return loadPerformer.checkSnapshot();
    }

    protected LoadPerformer createLoadPerformer(File file, int flags, File heapDumpFile) {
        return new SnapshotFileLoader(file, this, getPort(), flags, heapDumpFile, getConnectionMode());
    }

    @Override
    protected boolean afterConnect() {
        send(CommandType.GET_LOAD_DATA);
        return true;
    }

    @Override
    protected Response processResponse(Response response) throws IOException {
        Response result = super.processResponse(response);
        if (result instanceof LoadDataResponse) {
            LoadDataResponse ldr = (LoadDataResponse) result;
            // Recorded first, so isLegacy already reflects this version when snapshotLoaded runs.
            snapshotVersion = ldr.getSnapshotVersion();
            loadPerformer.snapshotLoaded(ldr);
        }
        return result;
    }

    @Override
    protected boolean isLegacy() {
        // snapshotVersion is 0 until a LoadDataResponse arrives, so the connection counts as
        // legacy until then; version 17 or later is not legacy unless the superclass says so.
        return super.isLegacy() || snapshotVersion < 17;
    }

    public static boolean isSnapshotFile(File f) {
        // The suffix test ignores case, so a name such as DUMP.JPS matches.
        return f.getName().toLowerCase().endsWith(".jps");
    }

    @Override
    public void setHeapDump(HeapAnalysis heapDump) {
        synchronized (lock) {
            super.setHeapDump(heapDump);
            lock.notifyAll();
        }
    }

    @Override
    protected HeapDump getHeapDump() {
        synchronized (lock) {
            // Waits once, not in a loop: any setHeapDump call, even with null, or an interrupt
            // ends the wait, and the current value, possibly null, is returned.
            if (super.getHeapDump() == null) {
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            return super.getHeapDump();
        }
    }

    @Override
    public Response respond(CommandType requestType, PointerReader in) throws IOException {
        Response response;
        switch (requestType) {
            case GET_LOAD_DATA:
                // The snapshot source is attached to this connection before a LoadDataResponse is
                // built around it and the loader.
                snapshotSource.attach(this);
                response = new LoadDataResponse(snapshotSource, loadPerformer);
                break;
            default:
                response = super.respond(requestType, in);
        }
        return response;
    }

    @Override
    public boolean useLocalPort() {
        return false;
    }

}
