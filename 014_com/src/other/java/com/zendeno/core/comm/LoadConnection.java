/*
 * Runs a LoadPerformer on its own thread and connects to the local port that the performer reports
 * through its progress callback. run waits until the performer posts a PendingError, and only a
 * report with no message, no throwable and no cancel lets the superclass loop start. Once
 * connected, GET_LOAD_DATA yields SnapshotData, which goes to the performer, and the class count,
 * id mapper and recorded state are kept from it. getBackendNode blocks on a shared lock until the
 * performer delivers its analysis through sendAnalysis.
 */
package com.zendeno.core.comm;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.probe.ProbeTypeFlags;
import com.zendeno.agent.probe.ProfileNode;
import com.zendeno.agent.util.mapping.ids.ClassIdMapper;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapDumpOptions2;
import com.zendeno.core.analysis.LoadStats;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.comm.AgentType;
import com.zendeno.core.snapshot.ErrorResponse;
import com.zendeno.core.snapshot.HeapObjectTable;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.comm.event.ConnectionContext;
import com.zendeno.core.comm.event.ConnectionEvent;
import com.zendeno.core.telemetry.ClassLoadObserver;
import com.zendeno.core.data.DataSet;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.util.collections.lookup.ClassMap;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.SocketFactory;

public class LoadConnection extends SocketConnection {

  private final Object lock = new Object();

  protected LoadPerformer performer;
  protected DataSet settings;
  protected int classCount;
  private ClassIdMapper idMapper;
  /**
   * With capacity one, a second report sent before run takes the first is dropped by offer.
   */
  private ArrayBlockingQueue<PendingError> pendingErrors = new ArrayBlockingQueue<PendingError>(1);
  private SnapshotData.RecordedState loadData;
  private boolean retransformDisabled;


  public LoadConnection(ConnectionContext context, boolean freeze, File input, int maxLoad, HeapDumpOptions2 loadSource,
                        DataSet settings, File output, String argString, boolean javaAgent, ObfuscatorType obfuscatorType,
                        File mappingFile) {
    // Port -1 makes the SocketConnection constructor choose a free local port. The real port comes
    // later from the performer's callback.
    super(context, null, -1, 10000, false, SocketFactory.getDefault());
    useLocalHost();

    // createPerformer is called from the constructor, so an override runs before subclass fields
    // are set, and settings is still null at this point.
    performer = createPerformer(input, maxLoad, loadSource, freeze, output, argString, javaAgent, obfuscatorType,
                                mappingFile, new LoadPerformer.ProgressCallback() {
                                  // The performer passes its listening port here. The port is
                                  // stored and the connection started, and any failure is only
                                  // printed.
                                  public void run(int port) {
                                    try {
                                      setPort(port);
                                      start();
                                    } catch (Throwable e) {
                                      e.printStackTrace();
                                    }
                                  }
                                });

    this.settings = settings;
  }

  @Override
  public void connect() {
    Thread loadPerformerThread = new Thread(performer, "zendeno_LoadPerformer");
    loadPerformerThread.start();
  }


  public void reportError(String message, Throwable t, boolean cancel) {
    pendingErrors.offer(new PendingError(message, t, cancel));
  }


  @Override
  public void run() {
    try {
      // Blocks until reportError has posted one entry.
      PendingError error = pendingErrors.take();
      if (error.t != null || error.message != null) {
        if (error.t != null) error.t.printStackTrace();
        dispatchEvent(new ConnectionEvent(this, ConnectionEvent.EventType.UNRECOVERABLE_ERROR, new ErrorResponse(error.message, error.t, dumpFile)));
      } else {
        // A cancel with no error ends run without connecting.
        if (!error.cancel) super.run();
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }


  @Override
  public File getRecordingFile() {
    return performer.getFile();
  }


  public boolean exceedsLimit() {
    // classCount comes from the snapshot's getVersion value, so 10001 exceeds the limit and 10000
    // does not.
    return classCount > 10000;
  }


  public AgentType getAgentType() {
    return AgentType.ZENDENO;
  }


  public boolean isAgentCompatible() {
    return performer.isAgentCompatible();
  }


  public File getOutputFile() {
    return dumpFile;
  }


  protected LoadPerformer createPerformer(File input, int maxLoad, HeapDumpOptions2 loadSource, boolean freeze,
                                          File output, String argString, boolean javaAgent, ObfuscatorType obfuscatorType,
                                          File mappingFile, LoadPerformer.ProgressCallback progressCallback) {
    return new ZendeNoLoadPerformer(input, this, maxLoad, loadSource, output, argString, freeze, javaAgent,
                                      obfuscatorType, mappingFile, progressCallback);
  }


  @Override
  protected boolean awaitConnection() {
    // Load data is only queued here for the connection loop, and true is always returned.
    queueCommand(CommandType.GET_LOAD_DATA);
    return true;
  }


  @Override
  protected ProfilingData processResponse(ProfilingData response, ResponseHandler responseHandler) throws IOException {
    ProfilingData result = super.processResponse(response, responseHandler);
    if (result instanceof SnapshotData) {
      SnapshotData snapshotData = (SnapshotData)result;
      classCount = snapshotData.getVersion();
      // The performer works on the snapshot before the id mapper and recorded state are read from
      // it.
      performer.perform(snapshotData);
      idMapper = snapshotData.getReverseTimeOffsets();
      loadData = snapshotData.getRecordedState();
    }
    return result;
  }


  @Override
  protected void mapClassIds(HeapObjectTable objectTable) {
    if (idMapper != null) {
      // Each object with details is re-keyed through the mapper, and ids that map to 0 are
      // dropped. The mapper is cleared afterwards, so later tables keep their ids.
      ClassMap replacementObjects = new ClassMap<>();
      objectTable.getObjects().forEach((id, method) -> {
        if (method != null && method.getDetails() != null) {
          long newId = idMapper.mapId(id);
          if (newId != 0) {
            replacementObjects.put(newId, method);
          }
        }
      });
      objectTable.setReplacementObjects(replacementObjects);
      idMapper = null;
    }
  }


  @Override
  public void sendAnalysis(HeapAnalysis analysis) {
    synchronized (lock) {
      super.sendAnalysis(analysis);
      lock.notifyAll();
    }
  }


  @Override
  protected LoadStats getBackendNode() {
    synchronized (lock) {
      // Waits once for sendAnalysis to notify. On interrupt the trace is printed and whatever the
      // superclass holds is returned.
      if (super.getBackendNode() == null) {
        try {
          lock.wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      return super.getBackendNode();
    }
  }


  @Override
  protected ProfileNode getOrCreateProbe(int probeId, boolean forEventNode) {
    // With retransformation disabled, probes are always requested with forEventNode false.
    return super.getOrCreateProbe(probeId, forEventNode && !retransformDisabled);
  }


  public void setRetransformDisabled(boolean retransformDisabled) {
    this.retransformDisabled = retransformDisabled;
  }


  @Override
  public ProfilingData createResponse(CommandType command, AgentDataInput in) throws IOException {
    ProfilingData result;
    switch (command) {
      case GET_LOAD_DATA:
        // The connection registers itself as a class-load observer on settings each time load data
        // is requested. The reply is built from settings and the performer without reading the
        // stream.
        settings.addClassLoadObserver((ClassLoadObserver) this);
        result = new SnapshotData(settings, performer, this);
        break;
      default:
        result = super.createResponse(command, in);
    }
    return result;
  }

  
  @Override
  public boolean isUsingTempFiles() {
    // Returning false stops SocketConnection from binding the zendeno.localPort property.
    return false;
  }


  public File getDumpFile() {
    return dumpFile;
  }


  public void readLoadResult(DataInput in, int index) throws IOException {
    libraryHandle.readFrom(in, index);
  }


  public SnapshotData.RecordedState getLoadData() {
    return loadData;
  }


  public void setVmKind(AgentCommunication.Endianness vmKind) {
    this.vmKind = vmKind;
  }


  public void setProbe(ProbeTypeFlags agentTracker) {
    this.agentTracker = agentTracker;
  }


  /**
   * message and t mark an error, and cancel matters only when both are null.
   */
  private static class PendingError {
    private final Throwable t;
    private final String message;
    private final boolean cancel;

    private PendingError(String message, Throwable t, boolean cancel) {
      this.t = t;
      this.message = message;
      this.cancel = cancel;
    }
  }

}
