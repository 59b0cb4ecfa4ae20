/*
 * One row of a comparison tree. It holds the base and compare call data, either of which may be
 * null, two DiffValues and the context of the side it came from. The description is a placeholder
 * until updateDescription runs, and the static buildDescription is also the key DiffBuilder
 * matches children on. Label, hint and unit are looked up on demand from the method entry of
 * whichever node is present, and each returns null when the context has no entry.
 */
package com.zendeno.frontend.view.diff;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.frontend.export.CallFormatter;
import com.zendeno.frontend.history.table.ColumnInfo;
import com.zendeno.frontend.tree.ProbeCallNode;
import com.zendeno.session.Session;

public class DiffTreeNode implements ColumnInfo {
  /**
   * Probe nodes are keyed by probe name alone, with no method lookup. Other nodes yield null when
   * the context cannot resolve their id, and DiffBuilder then skips them.
   */
  public static String buildDescription(CallNodeData2 observed, boolean compact, boolean append, GroupingType classLoaderVisibility, DiffContext level) {
    if (observed instanceof ProbeCallNode) {
      return ((ProbeCallNode) observed).getProbe().getName();
    }

    StringBuilder desc = new StringBuilder();
    MethodInfo2 cg = level.findEntry(observed);
    if (cg == null) {
      return null;
    }

    CallFormatter.appendCallSite(desc, cg.getDeclaringType(), cg, observed.getLineNumber(), classLoaderVisibility, append, compact, level);
    return desc.toString();
  }

  private CallNodeData2 baseNode;
  private CallNodeData2 compareNode;
  /**
   * DiffBuilder passes the comparison-value difference as baseValue and the call-count difference
   * as compareValue.
   */
  private DiffValue baseValue;
  private DiffValue compareValue;
  private DiffContext selection;
  /**
   * getDescription returns this placeholder until updateDescription has been called.
   */
  private String description = "not initialized";

  public DiffTreeNode(CallNodeData2 baseNode, CallNodeData2 compareNode, DiffValue baseValue, DiffValue compareValue, DiffContext selection) {
    this.baseNode = baseNode;
    this.compareNode = compareNode;
    this.baseValue = baseValue;
    this.compareValue = compareValue;
    this.selection = selection;
  }

  public String getDescription() {
    return description;
  }
  
  public DiffContext getSelection() {
    return selection;
  }
  
  public void updateDescription(boolean compact, boolean optimize, GroupingType classLoaderVisibility) {
    description = buildDescription(getNode(), compact, optimize, classLoaderVisibility, selection);
  }

  public CallNodeData2 getNode() {
    // Prefers the base node, so the compare node is used only for rows that exist only on the
    // compare side.
    return (baseNode == null) ? compareNode : baseNode;
  }

  public CallNodeData2 getBaseNode() {
    return baseNode;
  }

  public CallNodeData2 getCompareNode() {
    return compareNode;
  }

  public DiffValue getBaseValue() {
    return baseValue;
  }

  public DiffValue getCompareValue() {
    return compareValue;
  }

  @Override
  public String getLabel() {
    // Returns the declaring class name, or null when either the method entry or its declaring type
    // is missing.
    MethodInfo2 cg = selection.findEntry(getNode());
    if (cg == null) {
      return null;
    }

    HeapClassData clazz = cg.getDeclaringType();
    if (clazz == null) {
      return null;
    }

    return clazz.getClassName();
  }

  @Override
  public String getHint() {
    MethodInfo2 cg = selection.findEntry(getNode());
    if (cg == null) {
      return null;
    }

    return cg.getMethodName();
  }

  @Override
  public String getUnit() {
    MethodInfo2 cg = selection.findEntry(getNode());
    if (cg == null) {
      return null;
    }

    return cg.getMethodSignature();
  }

  @Override
  public Session getValueType() {
    // The side's session settings are what this row reports as its value type.
    return selection.getSettings();
  }
}
