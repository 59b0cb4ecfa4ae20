/*
 * Extends HeapDumpSetData with seven display switches. Each setter returns this so calls can be
 * chained, as in new SnapshotOptions().setShowTotals(true).setShowNames(false). The constructors
 * only forward their arguments to HeapDumpSetData.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.config.SnapshotStatus;
import com.zendeno.core.engine.ObjectPage;

import java.io.File;

public class SnapshotOptions extends HeapDumpSetData {
  /**
   * Groups, counts and fields are shown by default; totals, percent, retained and names are
   * hidden. Every constructor leaves the switches at these defaults, whatever state it passes to
   * HeapDumpSetData.
   */
  private boolean showGroups = true;
  private boolean showCounts = true;
  private boolean showTotals = false;
  private boolean showPercent = false;
  private boolean showRetained = false;
  private boolean showFields = true;
  private boolean showNames = false;

  public SnapshotOptions() {
  }

  public SnapshotOptions(boolean complete) {
    super(complete);
  }

  public SnapshotOptions(Throwable exception) {
    super(exception);
  }

  public SnapshotOptions(ObjectPage entries, SnapshotStatus status, File target, String name) {
    super(entries, status, target, name);
  }

  public boolean isShowGroups() {
    return showGroups;
  }

  public SnapshotOptions setShowGroups(boolean showGroups) {
    this.showGroups = showGroups;
    return this;
  }

  public boolean isShowCounts() {
    return showCounts;
  }

  public SnapshotOptions setShowCounts(boolean showCounts) {
    this.showCounts = showCounts;
    return this;
  }

  public boolean isShowTotals() {
    return showTotals;
  }

  public SnapshotOptions setShowTotals(boolean showTotals) {
    this.showTotals = showTotals;
    return this;
  }

  public boolean isShowPercent() {
    return showPercent;
  }

  public SnapshotOptions setShowPercent(boolean showPercent) {
    this.showPercent = showPercent;
    return this;
  }

  public boolean isShowRetained() {
    return showRetained;
  }

  public SnapshotOptions setShowRetained(boolean showRetained) {
    this.showRetained = showRetained;
    return this;
  }

  public boolean isShowFields() {
    return showFields;
  }

  public SnapshotOptions setShowFields(boolean showFields) {
    this.showFields = showFields;
    return this;
  }

  public boolean isShowNames() {
    return showNames;
  }

  public SnapshotOptions setShowNames(boolean showNames) {
    this.showNames = showNames;
    return this;
  }

}
