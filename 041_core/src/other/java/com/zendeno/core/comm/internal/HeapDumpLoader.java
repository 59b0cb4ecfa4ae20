/*
 * Load task that, when run on its thread, builds a FileHeapDump from the given file and hands it
 * to the connection, or hands over null if construction fails.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.ConnectionMode;
import com.zendeno.core.heap.file.FileHeapDump;

import java.io.File;
import java.io.IOException;
import com.zendeno.core.comm.response.LoadDataResponse;

public class HeapDumpLoader extends LoadPerformer {

	private ConnectionMode connection;
	private File dumpFile;

	public HeapDumpLoader(File file, AbstractConnection agentCommunication,
			ConnectionMode connection, int usedSections, File dumpFile) {
		super(file, agentCommunication, usedSections);
		this.connection = connection;
		this.dumpFile = dumpFile;
	}

	public synchronized void run() {
		try {
			setHeapDump(new FileHeapDump(file, agentCommunication, connection,
					getUsedSections(), dumpFile));
		} catch (HeapLoadException ex) {
			// Handing over null still wakes any thread waiting in SnapshotConnection.getHeapDump,
			// which then gets null; only failures other than HeapLoadException are printed.
			setHeapDump(null);
		} catch (Throwable t) {
			t.printStackTrace();
			setHeapDump(null);
		}
	}

	@Override
	public void snapshotLoaded(LoadDataResponse loadDataResponse)
			throws IOException {
	}

}
