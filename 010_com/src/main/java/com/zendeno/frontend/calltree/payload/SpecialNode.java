/*
 * Synthetic placeholder row value in the call tree. It has no view, grouping, lookup or depth,
 * accepts no real node info and reads 0 in every value column. Its SpecialKind decides which of
 * the bridge, unprofiled, direct-calls and error flags is true, and getRenderValue hands those
 * flags to createRenderValue.
 */
package com.zendeno.frontend.calltree.payload;

import com.welneria.framework.gui.ThemedSvgIcon;
import com.zendeno.common.view.ViewDescriptor;
import com.zendeno.core.calltree.NodeInfo;
import com.zendeno.core.model.grouping.GroupingMode;
import com.zendeno.core.model.lookup.NodeLookup;
import com.zendeno.frontend.views.calltree.payload.cells.CellValueSource;

public class SpecialNode extends AbstractNodeValue implements CellValueSource {
  private final SpecialKind kind;

  public SpecialNode(GroupingMode mode, SpecialKind kind) {
    // The icon follows the grouping mode through kindIcon: class, package, or method for any other
    // mode.
    this(NodeIcons.kindIcon(mode), kind);
  }

  public SpecialNode(ThemedSvgIcon icon) {
    // Leaves kind null, so all four flags are false, the same as DEFAULT.
    this(icon, null);
  }

  private SpecialNode(ThemedSvgIcon icon, SpecialKind kind) {
    this.kind = kind;
    setIcon(icon);
  }

  @Override
  protected ViewDescriptor getViewDescriptor() {
    return null;
  }

  @Override
  protected boolean isSynthetic() {
    return true;
  }

  @Override
  protected GroupingMode getGroupingMode() {
    return null;
  }

  @Override
  protected NodeLookup getNodeLookup(NodeData parentNodeData) {
    return null;
  }

  @Override
  protected boolean acceptsNode(NodeInfo nodeInfo) {
    return false;
  }

  @Override
  public int getDepth() {
    return 0;
  }

  @Override
  protected int getValueAt(int valueColumn) {
    // Every value column reads 0 for this placeholder.
    return 0;
  }

  @Override
  protected boolean isUnprofiled() {
    return kind == SpecialKind.UNPROFILED;
  }

  @Override
  protected boolean isDirectCalls() {
    return kind == SpecialKind.DIRECT_CALLS;
  }

  @Override
  protected boolean isHighlighted() {
    return false;
  }

  @Override
  protected boolean isBridge() {
    return kind == SpecialKind.BRIDGE;
  }

  @Override
  protected boolean isError() {
    return kind == SpecialKind.ERROR;
  }

  @Override
  public Object getRenderValue() {
    // At most one flag is true, since each compares kind against a different constant.
    return createRenderValue(isBridge(), isUnprofiled(), isDirectCalls(), isError());
  }

  /**
   * DEFAULT sets none of the flags.
   */
  public static enum SpecialKind {
    DEFAULT, BRIDGE, UNPROFILED, DIRECT_CALLS, ERROR;
  }
}
