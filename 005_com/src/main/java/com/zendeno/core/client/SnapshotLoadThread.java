/*
 * A background loader that turns the session's file into analysis data, choosing the reader by
 * session type. HPROF and PHD sessions get a snapshot set as the analysis, and a ProfileDatabase
 * opens its recording. Failures clear the analysis and are reported to the session, with a
 * cancellation flagged separately. Once the mapper exists, it stays open only after a
 * ProfileDatabase opens successfully; every other path closes it, including HPROF and PHD
 * successes.
 */
package com.zendeno.core.client;

import com.zendeno.core.base.TraceOptions;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.comm.connection.CancelException;
import com.zendeno.core.engine.SnapshotSource;
import com.zendeno.core.engine.hprof.HprofSnapshot;
import com.zendeno.core.engine.phd.PhdSnapshot;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.mapping.RecordingWriter;

import java.io.File;
import java.io.IOException;

public class SnapshotLoadThread extends ProfilingTask {
  private boolean useStreaming;

  public SnapshotLoadThread(File file, SessionConnection owner, TraceOptions options, boolean useStreaming,
                            boolean enabled, ObfuscatorType mappingMode, File mappingFile,
                            ProgressListener progressListener) {
    super(file, owner, options, enabled, mappingMode, mappingFile, progressListener);
    this.useStreaming = useStreaming;
  }

  @Override
  public synchronized void run() {
    progressListener.run(-1);
    boolean fail = true;
    RecordingWriter mapper;
    try {
      // A mapper that fails to load ends the run with the error reported and no analysis set.
      mapper = createMapper();
    } catch (Throwable th) {
      th.printStackTrace();
      session.reportError("Deobfuscation mapping file could not be loaded:\t\n" +
                          getMappingFile(), th, false);
      return;
    }
    try {
      if (session instanceof HprofConnection) {
        setAnalysis(new HprofSnapshot((HprofConnection)session, useStreaming, getTraceOptions().getOptions(),
                file, mapper, enabled));
      }
      else if (session instanceof PhdConnection) {
        setAnalysis(new PhdSnapshot((PhdConnection)session, useStreaming, getTraceOptions().getOptions(),
                file, mapper, enabled));
      }
      else if (session instanceof ProfileDatabase) {
        ProfileDatabase db = (ProfileDatabase)session;
        db.open(file, getTraceOptions().getEvents(), mapper);
        fail = false;
      }
      // Also reached for a session of none of the three types, which leaves the analysis unset but
      // still clears the error.
      session.reportError(null, null, false);
    } catch (CancelException ex) {
      // A cancellation clears the analysis and is reported with the cancelled flag set, not as an
      // error.
      setAnalysis((SnapshotSource) null);
      session.reportError(null, null, true);
    } catch (Throwable th) {
      setAnalysis((SnapshotSource) null);
      session.reportError(null, th, false);
    } finally {
      if (fail) {
        mapper.close();
      }
    }
  }

  @Override
  public void process(SnapshotReader msg) throws IOException {
  }
}
