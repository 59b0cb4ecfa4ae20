/*
 * Reads a profiling snapshot in stages: a version and completion flag, two time maps, then a local
 * file named on the wire that holds tracking data and the snapshot body. Tracking data and probe
 * contexts go into the collector held by the LoadPerformer, the body goes to the store, and
 * leftover bytes may be saved to a temporary dump file. getMergedTimes, mapFirst and mapMerged
 * rely on firstTimes, which is set only when read gets past a positive version and the first
 * completion flag.
 */
package com.zendeno.core.comm.D;

import com.zendeno.core.comm.data.AgentCommand;

import com.zendeno.core.D.G_2;
import com.zendeno.core.comm.internal.LoadPerformer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ProfileSnapshotResponse extends AgentCommand implements G_2 {
  public final static int STATUS_NONE = 0;
  public final static int STATUS_ERROR_1002 = -1002;
  public final static int STATUS_ERROR_1003 = -1003;

  private int version;
  private boolean complete;
  private com.zendeno.core.B.B store;
  private LoadPerformer loadPerformer;
  private com.zendeno.core.comm.internal.B sessionTree;
  private com.zendeno.agent.util.B.A_2 firstTimes;
  private com.zendeno.agent.util.B.A_2 secondTimes;
  private com.zendeno.agent.util.B.A_2 mergedTimes;
  private File dumpFile;

  public ProfileSnapshotResponse(com.zendeno.core.B.B store, LoadPerformer loadPerformer, com.zendeno.core.comm.internal.B sessionTree) {
    this.store = store;
    this.loadPerformer = loadPerformer;
    this.sessionTree = sessionTree;
  }

  public int getVersion() {
    return version;
  }

  public void read(com.zendeno.agent.util.CommandReader input) throws IOException {
    super.read(input);
    // Any Throwable after the base fields is caught and printed, so the caller sees no exception
    // and the fields keep whatever was read before the failure.
    try {
      version = input.readInt();
      complete = input.readBoolean();
      if (complete) {
        return;
      }
      if (version > 0) {
        readTimeMaps(input);

        complete = input.readBoolean();
        if (complete) {
          return;
        }

        // The path is an unsigned-short byte length followed by that many bytes, decoded with the
        // platform default charset.
        int pathLength = input.readUnsignedShort();
        byte[] b = new byte[pathLength];
        input.readFully(b);
        File file = new File(new String(b));
        com.zendeno.core.comm.internal.F stream =
            new com.zendeno.core.comm.internal.F(new BufferedInputStream(new FileInputStream(file)), input.ҩ());
        // Tracking data is read while secondTimes still holds the second map, because probe
        // contexts and events are read with it; the store then receives only firstTimes.
        if (version >= 9) {
          readTrackingData(stream, version);
        }
        secondTimes = null;
        store.k(stream, version, firstTimes, sessionTree);

        // The used-sections mask bit with value 4 and unread bytes left in the stream together
        // decide whether the rest of the file is copied to a temporary file.
        if ((loadPerformer.getUsedSections() & 4) > 0) {
          if (stream.available() > 0) {
            dumpFile = File.createTempFile("jps", ".dmp");
            copyStream(stream, dumpFile);
          }
        }

        stream.close();
        file.delete();
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Built once and cached by adding each firstTimes entry's A() and B() to a new map; returns null
   * while firstTimes is unset.
   */
  public com.zendeno.agent.util.B.A_2 getMergedTimes() {
    if (mergedTimes == null && firstTimes != null) {
      mergedTimes = new com.zendeno.agent.util.B.A_2();
      for (com.zendeno.agent.util.B.A_2._A entry : (Set<com.zendeno.agent.util.B.A_2._A>) (Set) firstTimes.O()) {
        mergedTimes.D(entry.A(), entry.B());
      }
    }
    return mergedTimes;
  }

  public long mapFirst(long l) {
    return firstTimes.I(l);
  }

  public long mapMerged(long l) {
    return getMergedTimes().I(l);
  }

  /**
   * Versions 9 to 29 read only the tracking interceptor and the events; version 30 and above also
   * read telemetry times, named probe contexts and trailing texts.
   */
  private void readTrackingData(com.zendeno.agent.util.CommandReader input, int version) throws IOException {
    loadPerformer.getJavaCollector().getTrackingInterceptor().µ(input, version);

    if (version >= 30) {
      com.zendeno.agent.util.B.A.T telemetryTimes = loadPerformer.getJavaCollector().telemetryTimes;
      int numberOfTimes = input.readInt();
      telemetryTimes.b(numberOfTimes);
      for (int i = 0; i < numberOfTimes; i++) {
        telemetryTimes.K(input.readInt());
      }
      // Each context is looked up by probe name and registered when absent, so a repeated name
      // reuses one context.
      while (input.readBoolean()) {
        String probeName = input.readUTF();
        com.zendeno.agent.probe.H context = (com.zendeno.agent.probe.H) loadPerformer.getJavaCollector().nameToProbeContext.get(probeName);
        if (context == null) {
          context = new com.zendeno.agent.probe.H();
          loadPerformer.getJavaCollector().nameToProbeContext.put(probeName, context);
        }
        context.º(input, secondTimes, sessionTree, version);
      }
    }

    // Groups contexts by their H() value so that events from versions below 30 can be routed to a
    // context by event type.
    com.zendeno.core.A.A.C.G probesByType = new com.zendeno.core.A.A.C.M<>();
    for (com.zendeno.agent.probe.H context : (Collection<com.zendeno.agent.probe.H>) (Collection) loadPerformer.getJavaCollector().nameToProbeContext.values()) {
      probesByType.H(context.H(), context);
    }
    Map<Long, com.zendeno.agent.probe.structures.H> callTreePayloadMap = getCallTreePayloadMap();
    while (input.readBoolean()) {
      com.zendeno.core.C.x event = new com.zendeno.core.C.x();
      event.U(input, secondTimes, sessionTree, version);
      if (version < 30) {
        com.zendeno.agent.probe.H context = (com.zendeno.agent.probe.H) probesByType.G(event.getType());
        if (context != null) {
          context.d(event);
        }
      }
      // The first event for a call-tree id creates a payload seeded with Integer.MAX_VALUE; later
      // events with that id are added to it.
      Long key = event.getCallTreeId();
      com.zendeno.agent.probe.structures.H payload = callTreePayloadMap.get(key);
      if (payload == null) {
        callTreePayloadMap.put(key, new com.zendeno.agent.probe.structures.H(event, Integer.MAX_VALUE));
      }
      else {
        payload.C(event);
      }
    }

    if (version >= 30) {
      while (input.readBoolean()) {
        int id = input.readInt();
        String text = input.readUTF();
        sessionTree.E(id).setText(text);
      }
    }
  }

  private Map<Long, com.zendeno.agent.probe.structures.H> getCallTreePayloadMap() {
    return loadPerformer.getJavaCollector().getCallTreePayloadMap();
  }

  /**
   * Reads an offset width, then two maps, each ended by a false flag; both maps use that width for
   * offsets, but the first reads times with ҧ and the second with readLong.
   */
  private void readTimeMaps(com.zendeno.agent.util.CommandReader input) throws IOException {
    int sizeLength = input.readInt();
    firstTimes = new com.zendeno.agent.util.B.A_2();
    while (input.readBoolean()) {
      long offset = input.Ҩ(sizeLength);
      long masterTime = input.ҧ();
      firstTimes.D(offset, masterTime);
    }
    secondTimes = new com.zendeno.agent.util.B.A_2();
    while (input.readBoolean()) {
      long offset = input.Ҩ(sizeLength);
      long masterTime = input.readLong();
      secondTimes.D(offset, masterTime);
    }
  }

  public boolean isComplete() {
    return complete;
  }

  public boolean ˑ() {
    return true;
  }

  public boolean ˠ() {
    return true;
  }

  /**
   * Copies in 8192-byte chunks until end of stream and closes only the output; the caller closes
   * the input.
   */
  private static void copyStream(InputStream in, File file) throws IOException {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file);

      byte[] buffer = new byte[8192];
      int numRead;
      while ((numRead = in.read(buffer)) != -1) {
        out.write(buffer, 0, numRead);
      }
    }
    finally {
      if (out != null) out.close();
    }
  }

  public File getDumpFile() {
    return dumpFile;
  }

  public void setComplete(boolean complete) {
    this.complete = complete;
  }
}
