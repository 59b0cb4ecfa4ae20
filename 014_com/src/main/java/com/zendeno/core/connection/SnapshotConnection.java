/*
 * Opens a saved snapshot file as an agent connection and treats the arrival of its snapshot data
 * as the end of connecting, with CPU and allocation recording turned into no-ops.
 */
package com.zendeno.core.connection;

import com.zendeno.core.comm.ChannelFactory;
import com.zendeno.core.comm.event.ConnectionEvent;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.data.DataSet;

import java.io.File;
import java.io.IOException;

public class SnapshotConnection extends AgentConnection {
  public SnapshotConnection(File snapshotFile, File configFile) throws IOException {
    agent = ChannelFactory.openSnapshot(this, false, snapshotFile,
            11, null, new DataSet(null, null),
            resolveConfigFile(configFile), null, false, ObfuscatorType.NONE,
            null);
    // A null channel is reported as an invalid snapshot format before connect() could use it.
    if (agent == null) {
      throw new IOException("The file + \"" + snapshotFile + "\" does not have a valid snapshot " +
              "file format.");
    }
    connect();
  }

  @Override
  public void comEventRaised(ConnectionEvent event) {
    boolean dataHandled = false;
    // An established connection alone does not release the latch here; connect() keeps waiting
    // until the SnapshotData arrives.
    if (event.getType() == ConnectionEvent.EventType.CONNECTION_ESTABLISHED) {
      dataHandled = true;
    } else if (event.getType() == ConnectionEvent.EventType.DATA_AVAILABLE) {
      Object response = event.getData();
      if (response instanceof SnapshotData) {
        SnapshotData snapshotData = (SnapshotData) response;
        // Both failure flags are folded into connectionFailed before releasing, so connect()
        // throws IOException if either is set.
        connectionFailed = snapshotData.isFailed() || snapshotData.isLoadFailed();
        dataHandled = true;
        releaseLatch();
      }
    }
    // Other events, and data that is not SnapshotData, fall through to the base handling.
    if (!dataHandled) {
      super.comEventRaised(event);
    }
  }

  @Override
  public void recordCpuData(boolean enable) {
    // ignore
  }

  @Override
  public void recordAllocations(boolean enable) {
    // ignore
  }
}
