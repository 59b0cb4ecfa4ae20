/*
 * Supplies the PHD variant of a profiling connection. The constructor forwards every argument
 * unchanged to ProfilingConnection, and createPerformer decides which LoadPerformer reads the
 * dump.
 */
package com.zendeno.core.comm;

import com.zendeno.core.analysis.HeapDumpOptions2;
import com.zendeno.core.comm.AgentType;
import com.zendeno.core.comm.event.ConnectionContext;
import com.zendeno.core.data.DataSet;
import com.zendeno.core.mapping.ObfuscatorType;

import java.io.File;

/**
 * Load connection for PHD heap dumps. It uses PhdLoadPerformer and reports AgentType.PHD, which
 * skips the ZendeNo file check.
 */
public class PhdConnection extends ProfilingConnection {
  public PhdConnection(ConnectionContext context, boolean strict, File file, HeapDumpOptions2 loadSource, DataSet settings, File dumpFile,
                       String argString, boolean javaAgent, ObfuscatorType obfuscatorType, File mappingFile) {
    super(context, strict, file, loadSource, settings, dumpFile, argString, javaAgent, obfuscatorType, mappingFile);
  }

  @Override
  protected LoadPerformer createPerformer(File file, int maxLoad, HeapDumpOptions2 loadSource, boolean strict,
                                          File dumpFile, String argString, boolean javaAgent,
                                          ObfuscatorType obfuscatorType, File mappingFile,
                                          LoadPerformer.ProgressCallback progressCallback) {
    // Of the arguments, maxLoad, dumpFile and argString are not passed to PhdLoadPerformer. The
    // performer gets the file, this connection as owner, the strict flag, load source, agent flag,
    // mapping settings and the progress callback.
    return new PhdLoadPerformer(file, this, strict, loadSource, javaAgent, obfuscatorType, mappingFile, progressCallback);
  }

  @Override
  public AgentType getAgentType() { return AgentType.PHD; }
}
