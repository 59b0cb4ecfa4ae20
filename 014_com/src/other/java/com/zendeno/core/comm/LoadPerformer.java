package com.zendeno.core.comm;

import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapDumpOptions2;
import com.zendeno.core.comm.AgentType;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.obfuscation.MappingReader;
import com.zendeno.core.obfuscation.NoMapping;
import com.zendeno.core.obfuscation.ObfuscatorType;
import com.zendeno.core.obfuscation.ProguardMapping;
import com.zendeno.core.obfuscation.YGuardMapping;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public abstract class LoadPerformer implements Runnable {

  protected final File file;
  protected final LoadConnection owner;

  protected final ProgressCallback progressListener;
  protected final JavaCollector collector = new JavaCollector(new HashMap<>(), true);
  private final HeapDumpOptions2 loadSource;
  protected final boolean strict;
  private final int maxLoad;
  private final ObfuscatorType obfuscatorType;
  private final File mappingFile;


  protected LoadPerformer(File file, LoadConnection owner, int maxLoad, HeapDumpOptions2 loadSource, boolean strict,
                          ObfuscatorType obfuscatorType, File mappingFile, ProgressCallback progressListener) {
    this.file = file;
    this.owner = owner;
    this.maxLoad = maxLoad;
    this.loadSource = loadSource;
    this.strict = strict;
    // A null type becomes NONE, so openMapping never switches on null.
    this.obfuscatorType = obfuscatorType != null ? obfuscatorType : ObfuscatorType.NONE;
    this.mappingFile = mappingFile;
    this.progressListener = progressListener;
  }


  public abstract void perform(SnapshotData snapshotData) throws IOException;


  public static boolean isValidFile(File file) {
    // The type comes from AgentType.detect on the file itself.
    return isValidFor(file, AgentType.detect(file));
  }


  public static boolean isValidFor(File file, AgentType agentType) {
    // A null type means detection failed, so the file is invalid. Only ZendeNo files need an
    // extra format check.
    if (agentType == null) return false;
    switch (agentType) {
      case ZENDENO:
        return ZendeNoLoadPerformer.isSupportedFile(file);
      default:
        return true;
    }
  }


  protected File getMappingFile() {
    return mappingFile;
  }


  protected MappingReader openMapping() throws IOException {
    // A mapping reader is built only for PROGUARD or YGUARD with a mapping file. Every other case,
    // including NONE or no file, gets NoMapping.
    if (mappingFile != null) {
      switch (obfuscatorType) {
        case PROGUARD:
          return new ProguardMapping(mappingFile);
        case YGUARD:
          return new YGuardMapping(mappingFile);
      }
    }
    return new NoMapping();
  }


  public JavaCollector getCollector() {
    return collector;
  }


  public boolean isAgentCompatible() {
    // The file is checked against the owner's agent type rather than a detected one, so the same
    // file can pass for one connection class and fail for another.
    return isValidFor(file, owner.getAgentType());
  }


  protected final void sendResult(HeapAnalysis analysis) {
    // In LoadConnection this also wakes any thread waiting in getBackendNode.
    owner.sendAnalysis(analysis);
  }


  public File getFile() {
    return file;
  }


  public int getMaxLoad() {
    return maxLoad;
  }


  public HeapDumpOptions2 getLoadSource() {
    return loadSource;
  }


  public interface ProgressCallback {

    /**
     * LoadConnection treats the value as the port to connect to.
     */
    void run(int load);

  }

}
