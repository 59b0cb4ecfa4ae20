/*
 * Connects to an agent over a socket, and can resolve the port first through a PortResolver.
 * handshake turns the agent's initial LoadInfo into ConnectionParameters through the
 * LoadInfoHandler. awaitConnection then sends those parameters and related setup commands, and
 * starts a VM-state poll every 500 ms. createResponse decodes the agent's reply to
 * SET_CONNECTION_PARAMETERS, including a tagged message stream for progress and the VM id, and
 * closeSocket stops the poll.
 */
package com.zendeno.core.comm;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentInput;
import com.zendeno.agent.io.AgentOutput;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.heap.legacy.AbstractHeapReader;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.comm.ConnectionState;
import com.zendeno.core.comm.JvmVersion;
import com.zendeno.core.comm.PortResolver;
import com.zendeno.core.snapshot.CompressedDataReader;
import com.zendeno.core.snapshot.HeapDumpResponse;
import com.zendeno.core.comm.data.HeapDumpResult;
import com.zendeno.core.comm.data.LoadInfo;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SnapshotResponse;
import com.zendeno.core.comm.javascript.Environment;
import com.zendeno.core.comm.javascript.EnvironmentFactory;
import com.zendeno.core.comm.event.ConnectionContext;
import com.zendeno.core.comm.event.ConnectionEvent;
import com.zendeno.core.comm.event.ConnectionEvent.EventType;
import com.zendeno.core.comm.event.LoadInfoHandler;
import com.zendeno.core.comm.event.ProgressPhase;
import com.zendeno.core.comm.params.ConnectionParameters;
import com.zendeno.core.recording.TriggerList;
import com.zendeno.core.recording.VmExitSettings;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;

public class SshConnection extends SocketConnection {

  /**
   * Each awaitConnection call creates this timer and closeSocket cancels it. As a daemon timer it
   * does not keep the JVM alive.
   */
  private Timer pollTimer;
  private PortResolver portResolver;
  private LoadListener loadListener;
  private ConnectionParameters loadInfo;
  private LoadInfoHandler loadInfoHandler;
  private final boolean noWait;
  /**
   * Stays -1 until a TAG_VM_ID message arrives in the reply to the connection parameters.
   */
  private int vmId = -1;

  private static final int TAG_SETTING = 1;
  private static final int TAG_SCAN = 2;
  private static final int TAG_VM_ID = 3;
  private static final int TAG_RETRANSFORM = 4;
  private static final int TAG_END = 5;


  public SshConnection(String host, int port, int retryCount, LoadInfoHandler handler, ConnectionContext context,
                       SocketFactory socketFactory, PortResolver portResolver, boolean noWait, LoadListener loadListener) {
    super(context, host, port, retryCount, false, socketFactory);
    this.loadInfoHandler = handler;
    this.portResolver = portResolver;
    this.noWait = noWait;
    this.loadListener = loadListener;
  }


  @Override
  public void release() {
    super.release();
    loadListener = null;
  }


  @Override
  protected void notifyLoadListener(Collection<Long> load) {
    // Reading the field once means a concurrent release cannot null it between the check and the
    // call.
    LoadListener loadListener = this.loadListener;
    if (loadListener != null) loadListener.accept(load);
  }


  @Override
  protected boolean isReadyToConnect() {
    // The port is resolved on every call, before SocketConnection's retry loop runs. A failure
    // dispatches one event and returns false without trying a socket.
    if (portResolver != null) {
      try {
        setPort(portResolver.resolvePort());
      } catch (IOException e) {
        String s = e.getClass().getSimpleName() + ": " + e.getMessage();
        if (e.getCause() != null && e.getCause() != e) {
          s += "\ncaused by " + e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage();
        }
        dispatchEvent(new ConnectionEvent(this, EventType.SSH_ERROR, null, s));
        return false;
      } catch (PortResolver.PortResolveException e) {
        dispatchEvent(new ConnectionEvent(this, EventType.SSH_CANCEL, null));
        return false;
      }
    }
    return super.isReadyToConnect();
  }


  @Override
  protected boolean handshake(AgentOutput out, AgentInput in) throws IOException {
    // The request is the command id, an int 0, then the noWait flag. flush sends it before the
    // blocking reads below.
    out.writeInt(CommandType.GET_LOAD_INFO_INITIAL.getId());
    out.writeInt(0);
    out.writeBoolean(noWait);
    out.flush();

    // A long and an int come before the LoadInfo and are read only to move the stream forward. If
    // the handler returns null, the handshake fails.
    in.readLong();
    in.readInt();
    LoadInfo agentLoadInfo = new LoadInfo();
    agentLoadInfo.readFromAgent(in, getProtocolVersion());
    loadInfo = loadInfoHandler.handleLoadInfo(agentLoadInfo);
    return loadInfo != null;
  }


  @Override
  protected boolean awaitConnection() throws IOException {
    boolean reissueCommand = true;

    // VM exit handling is sent before any connection parameters.
    if (loadInfo != null && loadInfo.getVmExitSettings() != null) {
      sendCommand(CommandType.SET_VM_EXIT_HANDLING, new VmExitSettings(loadInfo.getVmExitSettings().getValue()));
    }

    // An uninitialized agent must get parameters, or an IOException ends the connection. A JVMTI
    // 1.1 agent gets them as they are. Otherwise they are flagged as an attach and followed by the
    // triggers and any recording settings.
    if (getConnectionState() == ConnectionState.UNINITIALIZED) {
      if (loadInfo == null) {
        System.err.println("Error: can only connect to profiling agents started with the nowait option");
        throw new IOException("Error: can only connect to profiling agents started with the nowait option.");
      } else {
        sendCommand(CommandType.SET_CONNECTION_PARAMETERS, loadInfo);
        reissueCommand = false;
      }
    } else if (getJvmtiVersion() == JvmVersion.JVMTI11) {
      sendCommand(CommandType.SET_CONNECTION_PARAMETERS, loadInfo);
      reissueCommand = false;
    } else {
      if (loadInfo != null) {
        loadInfo.setAttach(true);
        sendCommand(CommandType.SET_CONNECTION_PARAMETERS, loadInfo);
        sendCommand(CommandType.ENABLE_TRIGGERS, new TriggerList(loadInfo.getTriggers()));
        if (loadInfo.getRecordingSettings() != null) {
          sendCommand(CommandType.INIT_RECORDINGS, loadInfo.getRecordingSettings());
        }
      }
    }

    if (loadInfo != null) sendCommand(CommandType.GET_PARAMETER_DATA);

    // The poll starts at once and repeats every 500 ms, and it queues GET_VM_STATE only while
    // connected.
    pollTimer = new Timer(true);
    pollTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (isConnected()) {
          queueCommand(CommandType.GET_VM_STATE);
        }
      }
    }, 0, 500);

    // Returns false after the uninitialized and JVMTI 1.1 branches, and true after the attach
    // branch.
    return reissueCommand;
  }


  public int getVmId() {
    return vmId;
  }


  @Override
  public ProfilingData createResponse(CommandType command, AgentDataInput in) throws IOException {
    switch (command) {
      case SET_CONNECTION_PARAMETERS: {
        // Fields are read in the order the agent writes them: a long that is skipped, the current
        // command id, then whether the handshake path was used. Any mismatch misreads every later
        // field.
        in.readLong();
        int currentCommandId = in.readInt();
        boolean usedHandshake = in.readBoolean();
        // Without the handshake path, the tagged messages and a retransformation flag come before
        // the license flag, and a valid license brings PARAMETERS_SET. With the handshake path,
        // only the license flag follows.
        if (!usedHandshake) {
          processAgentMessages(in, currentCommandId);
          dispatchEvent(new ConnectionEvent(this, ConnectionEvent.EventType.CONNECTION_ESTABLISHED, null));
          boolean transformationComplete = in.readBoolean();
          if (!transformationComplete) dispatchEvent(new ConnectionEvent(this, EventType.RETRANSFORMATION_INCOMPLETE, null));
          boolean isValidLicense = in.readBoolean();
          if (!isValidLicense) {
            dispatchEvent(new ConnectionEvent(this, EventType.INVALID_LICENSE, null));
          } else {
            dispatchEvent(new ConnectionEvent(this, EventType.PARAMETERS_SET, null));
          }
        } else {
          dispatchEvent(new ConnectionEvent(this, ConnectionEvent.EventType.CONNECTION_ESTABLISHED, null));
          boolean isValidLicense = in.readBoolean();
          if (!isValidLicense) {
            dispatchEvent(new ConnectionEvent(this, EventType.INVALID_LICENSE, null));
          }
        }
        return null;
      }
      case GET_LOAD_INFO_CONNECTED: {
        return new LoadInfo();
      }
      default:
        return super.createResponse(command, in);
    }
  }


  private void processAgentMessages(AgentDataInput in, int currentEventId) throws IOException {
    // count holds the latest TAG_SETTING or TAG_VM_ID value and is the denominator for progress.
    // It stays 0 until one of them arrives.
    int count = 0;

    while (true) {
      byte tag = in.readByte();
      if (tag == TAG_END) break;
      // A tag not listed here reads no payload, and the loop moves on to the next byte.
      switch (tag) {
        case TAG_SCAN:
          readTransformProgress(in, currentEventId, count, ProgressPhase.SCANNING_CLASSES);
          break;
        case TAG_RETRANSFORM:
          readTransformProgress(in, currentEventId, count, ProgressPhase.RETRANSFORMING_CLASSES);
          break;
        case TAG_SETTING:
          count = in.readInt();
          break;
        case TAG_VM_ID:
          count = in.readInt();
          vmId = count;
      }
    }
  }


  private void readTransformProgress(AgentDataInput in, int index, int count, ProgressPhase phase) throws IOException {
    // The delta is always read so the stream stays aligned. With count 0 no progress is sent. With
    // count 200 and delta 50 it is 100 * 50 / 200 = 25 percent.
    int delta = in.readInt();
    if (count > 0) notifyProgress(phase, 100 * delta / count, index);
  }


  @Override
  protected void closeSocket() {
    // Cancelling first stops further polls from queueing commands for a closed socket.
    if (pollTimer != null) pollTimer.cancel();
    super.closeSocket();
  }


  @Override
  protected ProfilingData processResponse(ProfilingData response, ResponseHandler responseHandler) throws IOException {
    if (response instanceof HeapDumpResponse) {
      HeapDumpResponse hdr = (HeapDumpResponse)response;
      HeapDumpResult options;
      // A failed transfer gives a HeapDumpResult built with true. On success the command lock is
      // released and the last command id is set before the dump is opened and its analysis sent.
      if (hdr.getStatus() != CompressedDataReader.Status.OK) {
        options = new HeapDumpResult(true);
      } else {
        setCommandLock(false);
        setLastCommandId(response.getEventId());
        try {
          HeapAnalysis root = AbstractHeapReader.open(hdr.getFile(), this);
          sendAnalysis(root);
          options = root.getRootObjects();
        } catch (Throwable e) {
          tempFile = hdr.getFile();
          e.printStackTrace();
          options = new HeapDumpResult(e);
        }
      }
      options.setCommandType(response.getCommandType());
      options.setEventId(response.getEventId());
      options.setTimeStamp(response.getTimeStamp());
      return options;
    } else if (response instanceof SnapshotResponse) {
      if (heapDumpWriter != null) {
        SnapshotResponse sr = (SnapshotResponse)response;
        // When the agent sent no heap dump, the local writer supplies it. A compressed snapshot
        // finishes the writer and takes its temp file, and any other writes the dump and takes its
        // report file. I/O errors are only printed.
        if (!sr.getHeapDumpAvailable()) {
          if (sr.getCompressed()) {
            try {
              heapDumpWriter.finish();
            } catch (IOException e) {
              e.printStackTrace();
            }
            sr.setTempFile(heapDumpWriter.getTempFile());
          } else {
            try {
              heapDumpWriter.writeHeapDump(sr.getHeapDumpFile(), sr.getArchived());
            } catch (IOException e) {
              e.printStackTrace();
            }
            sr.setReportFile(heapDumpWriter.getReportFile());
          }
        }
      }
      return response;
    } else return super.processResponse(response, responseHandler);
  }


  @Override
  protected void setSessionListener(AgentCommunication.Endianness listener) {
    this.vmKind = listener;
  }

  @Override
  public File getRecordingFile() {
    return null;
  }

  @Override
  protected Environment createLibraryHandle() {
    return EnvironmentFactory.create();
  }
}
