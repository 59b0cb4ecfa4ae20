/*
 * Builds a SnapshotReader for one of three sources: a snapshot file whose format FileFormat.detect
 * sniffs, an offline replay, or a live connection to a host and load port. Only open can return
 * null; createReplay and connect return a new reader on every call. The FLAG constants are single
 * bits that callers such as SnapshotLoader combine into the flags argument of open.
 */
package com.zendeno.core.comm;

import com.zendeno.core.comm.event.AgentComListener;
import com.zendeno.core.comm.event.LoadInfoHandler;
import com.zendeno.core.comm.internal.HprofLoadPerformer;
import com.zendeno.core.comm.internal.LoadInfoConnection;
import com.zendeno.core.comm.internal.OfflineConnection;
import com.zendeno.core.comm.internal.PhdLoadPerformer;
import com.zendeno.core.comm.internal.SnapshotCommunication;
import com.zendeno.core.model2.ProfileData;

import java.io.File;

public abstract class CommunicationFactory {
  public static SnapshotReader open(
   AgentComListener listener, CommConfig config, File input, int flags,
   ProfileData profileData, File target)
  {
    // Null from detect covers short files, I/O failures and unknown headers alike; each recognised
    // format gets its own reader, built from the same arguments.
    FileFormat fileFormat = FileFormat.detect(input);
    // unrecognized file contents
    if (fileFormat == null) {
      return null;
    }
    switch (fileFormat) {
      case ZENDENO:
        return new SnapshotCommunication(listener, config, input, flags, profileData, target);
      case HPROF:
        return new HprofLoadPerformer(listener, config, input, flags, profileData, target);
      case PHD:
        return new PhdLoadPerformer(listener, config, input, flags, profileData, target);
      default:
        return null;
    }
  }

  public static SnapshotReader createReplay(AgentComListener listener) {
    return new OfflineConnection(listener);
  }

  public static SnapshotReader connect(
   String host, int loadPort, int requestedLoadInfoFlags, LoadInfoHandler loadInfoHandler,
   AgentComListener listener, CommConfig config) {
    return new LoadInfoConnection(
     host, loadPort, requestedLoadInfoFlags, loadInfoHandler, listener, config);
  }

  public static final int FLAG_1 = 1;
  public static final int FLAG_2 = 1 << 1;
  public static final int FLAG_4 = 1 << 2;
  public static final int FLAG_8 = 1 << 3;
  public static final int FLAG_16 = 1 << 4;
  public static final int FLAG_32 = 1 << 5;
  public static final int FLAG_64 = 1 << 6;
  public static final int FLAG_128 = 1 << 7;
  public static final int FLAG_256 = 1 << 8;
  public static final int FLAG_512 = 1 << 9;
  /**
   * ALL_FLAGS is 1|2|4|8|16 = 31, the five lowest bits; FLAG_32 through FLAG_512 are not part of
   * it.
   */
  public static final int ALL_FLAGS = FLAG_1 | FLAG_2 | FLAG_4 | FLAG_8 | FLAG_16;
}
