package com.zendeno.ant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.types.FileSet;

public class AnalyzeTask extends AbstractSnapshotTask {

  private boolean removeUnreferenced;

  private boolean retainSoft;

  private boolean retainWeak;

  private boolean retainPhantom;

  private boolean retainFinalizer;

  private boolean retained;

  private List<FileSet> filesets;

  /**
   * Defaults when an attribute is omitted: removeUnreferenced, retainSoft and retained are on,
   * while weak, phantom and finalizer retention are off.
   */
  public AnalyzeTask() {
    removeUnreferenced = true;
    retainSoft = true;
    retainWeak = false;
    retainPhantom = false;
    retainFinalizer = false;
    retained = true;
    filesets = new ArrayList<FileSet>();
  }

  public void setRemoveUnreferenced(final boolean removeUnreferenced) {
    this.removeUnreferenced = removeUnreferenced;
  }

  public void setRetainSoft(final boolean retainSoft) {
    this.retainSoft = retainSoft;
  }

  public void setRetainWeak(final boolean retainWeak) {
    this.retainWeak = retainWeak;
  }

  public void setRetainPhantom(final boolean retainPhantom) {
    this.retainPhantom = retainPhantom;
  }

  public void setRetainFinalizer(final boolean retainFinalizer) {
    this.retainFinalizer = retainFinalizer;
  }

  public void setRetained(final boolean retained) {
    this.retained = retained;
  }

  /**
   * Filesets keep their declaration order and are not de-duplicated, so a file matched by two
   * filesets is listed twice.
   */
  public void addFileset(final FileSet fileset) {
    filesets.add(fileset);
  }

  @Override
  protected com.zendeno.buildtools.AnalyzeTask createConfig(final File libDir,
      final String obfuscator, final File mappingFile) {
    // The six booleans share a type, so swapping two of them still compiles. Keep the order in
    // line with the buildtools AnalyzeTask constructor. Snapshot files resolve here, at execution.
    return new com.zendeno.buildtools.AnalyzeTask(libDir, obfuscator, mappingFile, removeUnreferenced, retainSoft,
        retainWeak, retainPhantom, retainFinalizer, retained, getSnapshotFiles(filesets));
  }

}
