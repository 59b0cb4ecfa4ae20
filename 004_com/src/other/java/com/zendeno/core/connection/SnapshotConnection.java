/*
 * Opens a saved snapshot file as a connection: the agent is created to read the file, and
 * connect() waits until loading reports its outcome. comEventRaised keeps CONNECTION_ESTABLISHED
 * and the DataRequest that ends loading for itself, setting connectionFailed from that DataRequest
 * before releasing the wait; every other event goes to the inherited handling. CPU and allocation
 * recording switches are overridden to do nothing.
 */
package com.zendeno.core.connection;

import com.zendeno.core.config.AgentFactory;
import com.zendeno.core.config.RecordingOptions;
import com.zendeno.core.config.event.SessionEvent;
import com.zendeno.core.config.event.SessionEvent.SessionEventType;
import com.zendeno.core.config.response.DataRequest;
import com.zendeno.core.config.response.Response;
import com.zendeno.core.mapping.MappingSource;
import com.zendeno.core.progress.ProgressMonitor;

import java.io.File;
import java.io.IOException;

public class SnapshotConnection extends AgentConnection
{
  public SnapshotConnection(File snapshotFile, File configFile)
    throws IOException
  {
    ProgressMonitor monitor = new ProgressMonitor(null, null);
    // A null config file falls back to the default path.
    File resolvedConfig = resolveConfigFile(configFile);

    this.agent = AgentFactory.create(this, false, snapshotFile, new RecordingOptions(11, null), monitor, resolvedConfig, null, false, MappingSource.NONE, null);

    // The factory returns null when the file cannot be read as a snapshot, which ends construction
    // with an IOException.
    if (this.agent == null) {
      throw new IOException("The file + \"" + snapshotFile + "\" does not have a valid snapshot file format.");
    }
    connect();
  }

  @Override
  public void comEventRaised(SessionEvent event)
  {
    boolean called = false;
    if (event.getType() == SessionEventType.CONNECTION_ESTABLISHED)
    {
      // Establishment is swallowed and the listener is not told, so the latch is released only
      // when loading finishes and connect() waits for the whole load.
      called = true;
    }
    else if (event.getType() == SessionEventType.DATA_AVAILABLE)
    {
      Response response = event.getPayload();
      // loading the snapshot ends with a DataRequest that tells whether it failed
      if ((response instanceof DataRequest))
      {
        // Loading counts as failed when the response carries an error or the request reports
        // failure; connect() then throws.
        this.connectionFailed = ((response.hasError()) || (((DataRequest)response).isFailed()));
        called = true;
        releaseLatch();
      }
    }
    if (!called) {
      super.comEventRaised(event);
    }
  }

  @Override
  public void recordCpuData(boolean selected)
  {
  }

  @Override
  public void recordAllocations(boolean selected)
  {
  }
}
