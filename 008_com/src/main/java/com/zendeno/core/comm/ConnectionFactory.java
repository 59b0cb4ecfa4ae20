/*
 * Builds SnapshotConnection instances. create picks the implementation for a snapshot file by
 * asking LegacyConnection whether the file is in the legacy format. createLocal needs only a
 * listener, and createRemote hands host, port, password and options to RemoteConnection. Callers
 * only ever see the SnapshotConnection interface.
 */
package com.zendeno.core.comm;

import com.zendeno.core.comm.event.CommEventListener;
import com.zendeno.core.comm.event.ConnectionOptions;
import com.zendeno.core.comm.internal.CurrentConnection;
import com.zendeno.core.comm.internal.LegacyConnection;
import com.zendeno.core.comm.internal.LocalConnection;
import com.zendeno.core.statistics.AnalysisSettings;

import java.io.File;

public abstract class ConnectionFactory
{
  public static final int FLAG_1 = 1;
  public static final int FLAG_2 = 2;
  public static final int FLAG_4 = 4;
  public static final int FLAG_8 = 8;
  public static final int FLAG_16 = 16;
  public static final int FLAG_32 = 32;
  public static final int FLAG_64 = 64;
  public static final int FLAG_128 = 128;
  public static final int FLAG_256 = 256;
  /**
   * ALL_FLAGS sums only the first five flags, 1+2+4+8+16 = 31, so FLAG_32 through FLAG_256 are not
   * part of it.
   */
  public static final int ALL_FLAGS = FLAG_1+FLAG_2+FLAG_4+FLAG_8+FLAG_16;

  public static SnapshotConnection create(CommEventListener listener,
                                          CommandSink sink,
                                          File file,
                                          int flags,
                                          AnalysisSettings analysis,
                                          File indexFile)
  {
    // The format check alone selects the class, and both branches receive identical arguments, so
    // swapping implementations never changes the call site.
    if (LegacyConnection.isLegacyFormat(file))
      return new LegacyConnection(listener,sink,file,flags,analysis,indexFile);
    else
      return new CurrentConnection(listener,sink,file,flags,analysis,indexFile);
  }

  public static SnapshotConnection createLocal(CommEventListener listener)
  {
    return new LocalConnection(listener);
  }

  public static SnapshotConnection createRemote(String host,
                                                int port,
                                                int password,
                                                ConnectionOptions options,
                                                CommEventListener listener,
                                                CommandSink sink)
  {
    return new com.zendeno.core.comm.internal.RemoteConnection(host,port,password,options,listener,sink);
  }
}
