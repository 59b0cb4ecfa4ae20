package com.zendeno.gradle;

import com.zendeno.buildtools.AnalyzeTask;

import java.io.File;
import java.util.Collection;

import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFiles;

/**
 * All flags and the file list feed one AnalyzeTask built when the task runs.
 */
public class Analyze extends AbstractSnapshotTask {
  /**
   * Defaults: removeUnreferenced, retainSoft and retained start true, while weak, phantom and
   * finalizer retention start false.
   */
  private boolean removeUnreferenced = true;
  private boolean retainSoft = true;
  private boolean retainWeak = false;
  private boolean retainPhantom = false;
  private boolean retainFinalizer = false;
  private boolean retained = true;
  /**
   * Stays null until setSnapshotFiles is called, and createConfig rejects that case.
   */
  private Iterable<?> snapshotFiles;

  @Input
  public final boolean getRemoveUnreferenced() {
    return removeUnreferenced;
  }

  public final void setRemoveUnreferenced(boolean removeUnreferenced) {
    this.removeUnreferenced = removeUnreferenced;
  }

  @Input
  public final boolean getRetainSoft() {
    return retainSoft;
  }

  public final void setRetainSoft(boolean retainSoft) {
    this.retainSoft = retainSoft;
  }

  @Input
  public final boolean getRetainWeak() {
    return retainWeak;
  }

  public final void setRetainWeak(boolean retainWeak) {
    this.retainWeak = retainWeak;
  }

  @Input
  public final boolean getRetainPhantom() {
    return retainPhantom;
  }

  public final void setRetainPhantom(boolean retainPhantom) {
    this.retainPhantom = retainPhantom;
  }

  @Input
  public final boolean getRetainFinalizer() {
    return retainFinalizer;
  }

  public final void setRetainFinalizer(boolean retainFinalizer) {
    this.retainFinalizer = retainFinalizer;
  }

  @Input
  public final boolean getRetained() {
    return retained;
  }

  public final void setRetained(boolean retained) {
    this.retained = retained;
  }

  @InputFiles
  public final Iterable<Object> getSnapshotFiles() {
    return (Iterable<Object>) snapshotFiles;
  }

  public final void setSnapshotFiles(Iterable<?> snapshotFiles) {
    this.snapshotFiles = snapshotFiles;
  }

  @Override
  protected AnalyzeTask createConfig() {
    File installDir = getInstallDir();
    String obfuscator = getObfuscator();
    File mappingFile = getMappingFile();
    boolean removeUnreferenced = this.removeUnreferenced;
    boolean retainSoft = this.retainSoft;
    boolean retainWeak = this.retainWeak;
    boolean retainPhantom = this.retainPhantom;
    boolean retainFinalizer = this.retainFinalizer;
    boolean retained = this.retained;
    Iterable snapshotFiles = this.snapshotFiles;
    // A missing list fails here, before any conversion or AnalyzeTask construction.
    if (snapshotFiles == null) {
      String str = "The property 'snapshotFiles' must be specified";
      throw new IllegalArgumentException(str.toString());
    } else {
      // The inherited toFiles turns the raw entries into the Collection passed as the last
      // constructor argument.
      Collection files = toFiles(snapshotFiles);
      // The six booleans are positional, so swapping two still compiles but passes the wrong
      // setting.
      return new AnalyzeTask(installDir, obfuscator, mappingFile, removeUnreferenced, retainSoft, retainWeak, retainPhantom, retainFinalizer, retained, files);
    }
  }
}
