/*
 * Reads a recording-state snapshot from the reader: a mode, thirteen status flags, an optional map
 * of per-probe states, a list of ids, and start and end times. Until read runs, fields keep their
 * initial values, with mode UNKNOWN, enabled true and every other flag false. ProbeRecording holds
 * one probe's flags and is either read from the same stream or built directly with an index.
 */
package com.zendeno.core.comm.D;

import com.zendeno.core.comm.data.AgentCommand;

import com.zendeno.core.comm.B_2;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordingStateResponse extends AgentCommand {
  private B_2 mode = B_2.UNKNOWN;
  private boolean recording = false;
  private boolean wasRecording = false;
  private boolean eventRecording = false;
  private boolean enabled = true;
  private boolean started = false;
  private boolean stopped = false;
  private boolean failed = false;
  private boolean finished = false;
  private boolean sampling = false;
  private boolean paused = false;
  private boolean suspended = false;
  private boolean closed = false;
  private boolean ready = false;
  /**
   * Both times are read last, after the variable-length probe and id sections, so they come out
   * right only if those sections were read correctly.
   */
  private long startTime;
  private long endTime;
  private List<Long> ids = new ArrayList<Long>();
  private Map<String, ProbeRecording> probes = new HashMap<String, ProbeRecording>();

  public void read(com.zendeno.agent.util.CommandReader input) throws IOException {
    super.read(input);

    // The order of reads below differs from the order the fields are declared in and must match
    // the sender exactly; moving any read shifts every later value.
    mode = B_2.A(input.readInt());
    recording = input.readBoolean();
    wasRecording = input.readBoolean();
    eventRecording = input.readBoolean();
    ready = input.readBoolean();
    enabled = input.readBoolean();
    paused = input.readBoolean();
    suspended = input.readBoolean();
    closed = input.readBoolean();
    sampling = input.readBoolean();
    started = input.readBoolean();
    stopped = input.readBoolean();
    failed = input.readBoolean();
    finished = input.readBoolean();

    // A leading flag says whether a probe section follows at all; inside it, each probe is again
    // preceded by a true flag.
    if (input.readBoolean()) {
      readProbes(input);
    }
    // Each id is preceded by a true flag; read appends to ids and probes without clearing them, so
    // reading twice into one object adds to the earlier entries.
    while (input.readBoolean()) {
      ids.add(input.ҧ());
    }
    startTime = input.readLong();
    endTime = input.readLong();
  }

  /**
   * A repeated probe id replaces the earlier ProbeRecording in the map.
   */
  private void readProbes(com.zendeno.agent.util.CommandReader input) throws IOException {
    while (input.readBoolean()) {
      String probeId = input.readUTF();
      ProbeRecording probe = new ProbeRecording(input);
      probes.put(probeId, probe);
    }
  }

  public Map<String, ProbeRecording> getProbes() {
    return probes;
  }

  public long getStartTime() {
    return startTime;
  }

  public B_2 getMode() {
    return mode;
  }

  public boolean isEventRecording() {
    return eventRecording;
  }

  public boolean isRecording() {
    return recording;
  }

  public boolean isWasRecording() {
    return wasRecording;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isSampling() {
    return sampling;
  }

  public boolean isPaused() {
    return paused;
  }

  public boolean isSuspended() {
    return suspended;
  }

  public boolean isClosed() {
    return closed;
  }

  public boolean isStarted() {
    return started;
  }

  public boolean isStopped() {
    return stopped;
  }

  public boolean isFailed() {
    return failed;
  }

  public boolean isFinished() {
    return finished;
  }

  public List<Long> getIds() {
    return ids;
  }

  public boolean ˑ() {
    return true;
  }

  public boolean ˠ() {
    return true;
  }

  public boolean isReady() {
    return ready;
  }

  public long getEndTime() {
    return endTime;
  }

  public static class ProbeRecording {
    private boolean recording;
    private boolean wasRecording;
    private boolean eventRecording;
    private boolean wasEventRecording;
    private int lastIndex;
    private int index;

    /**
     * Sets only recording, eventRecording and index; the two was-flags stay false and lastIndex
     * stays 0.
     */
    public ProbeRecording(boolean recording, boolean eventRecording, int index) {
      this.recording = recording;
      this.eventRecording = eventRecording;
      this.index = index;
    }

    /**
     * Reads four booleans in this order; index and lastIndex are not in the stream and stay 0
     * until set.
     */
    private ProbeRecording(DataInput input) throws IOException {
      recording = input.readBoolean();
      wasRecording = input.readBoolean();
      eventRecording = input.readBoolean();
      wasEventRecording = input.readBoolean();
    }

    public boolean isRecording() {
      return recording;
    }

    public boolean wasRecording() {
      return wasRecording;
    }

    public boolean isEventRecording() {
      return eventRecording;
    }

    public boolean wasEventRecording() {
      return wasEventRecording;
    }

    public int getLastIndex() {
      return lastIndex;
    }

    public int getIndex() {
      return index;
    }

    public void setIndex(int index) {
      this.index = index;
    }

    public void setLastIndex(int lastIndex) {
      this.lastIndex = lastIndex;
    }

    /**
     * Leaves out index and lastIndex.
     */
    public String toString() {
      return "ProbeRecording{" +
          "recording=" + recording +
          ", wasRecording=" + wasRecording +
          ", eventRecording=" + eventRecording +
          ", wasEventRecording=" + wasEventRecording +
          '}';
    }
  }
}
