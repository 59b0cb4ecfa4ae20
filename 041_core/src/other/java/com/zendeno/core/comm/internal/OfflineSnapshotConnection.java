/*
 * Snapshot connection without a socket: connect, handshake and command acceptance succeed at once,
 * and commands are answered locally with a HeapDumpLoader doing the loading. Version and heap size
 * come from the heap dump, whose getter blocks until the loader thread supplies it.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.ConnectionMode;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.event.ConnectionListener;
import com.zendeno.core.comm.response.LoadDataResponse;
import com.zendeno.core.comm.response.Response;
import com.zendeno.core.heap.HeapDump;
import com.zendeno.core.heap.file.FileHeapDump;
import com.zendeno.core.snapshot.SnapshotSource;

import java.io.File;
import java.io.IOException;

public class OfflineSnapshotConnection extends SnapshotConnection {

    public OfflineSnapshotConnection(ConnectionListener connectionListener, ConnectionMode connectionMode, File file, int flags, SnapshotSource snapshotSource, File heapDumpFile) {
        super(connectionListener, connectionMode, file, flags, snapshotSource, heapDumpFile);
    }

    @Override
    protected LoadPerformer createLoadPerformer(File file, int flags, File heapDumpFile) {
        return new HeapDumpLoader(file, this, getConnectionMode(), flags, file);
    }

    @Override
    protected void useLocalDefaults() {
    }

    @Override
    protected boolean connect() {
        return true;
    }

    @Override
    protected void closeSocket() {
    }

    @Override
    protected boolean isLocalConnection() {
        return false;
    }

    @Override
    protected boolean acceptCommand(CommandEnvelope c) {
        return true;
    }

    @Override
    protected boolean handshake() throws IOException {
        return true;
    }

    @Override
    protected void loadVersion() throws IOException {
        // Blocks through SnapshotConnection.getHeapDump until the load thread has handed over a
        // dump.
        version = getHeapDump().getVersion();
    }

    @Override
    public long getHeapSize() {
		HeapDump heapDump = getHeapDump();
		if (heapDump instanceof FileHeapDump) {
			return ((FileHeapDump) heapDump).getSize();
		} else {
			return super.getHeapSize();
		}
	}

    @Override
    protected Response handleCommand(CommandEnvelope c) throws IOException {
        // GET_STATE is answered directly by sendState and returns null; GET_LOAD_DATA opens the
        // snapshot source before wrapping it together with the load performer.
        if (c.type == CommandType.GET_STATE) {
            sendState();
            return null;
        } else if (c.type == CommandType.GET_LOAD_DATA) {
            snapshotSource.open();
            return new LoadDataResponse(snapshotSource, loadPerformer);
        } else {
            return super.handleCommand(c);
        }
    }

}
