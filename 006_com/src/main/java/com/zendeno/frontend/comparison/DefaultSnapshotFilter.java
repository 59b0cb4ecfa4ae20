/*
 * A filter that applies to every comparison frame and supplies no disabled text, icon or help
 * action. Each BaseFrame override casts the frame to SnapshotComparisonFrame and delegates to the
 * typed method of the same role, so a frame of any other type raises ClassCastException. copy
 * returns this same instance, not a new object.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.frontend.export.IconResources;

import javax.swing.Icon;

public class DefaultSnapshotFilter extends IconResources {

  public boolean accepts(SnapshotComparisonFrame frame) {
    return true;
  }

  public String describeDisabled(SnapshotComparisonFrame frame, String fileExtension) {
    return null;
  }

  public Icon getIcon(SnapshotComparisonFrame frame) {
    return null;
  }

  public ToolbarAction getHelpComponent(SnapshotComparisonFrame frame) {
    return null;
  }

  @Override
  public IconResources copy() {
    return this;
  }

  // {{ Delegation methods
  // ----------------------------------------------------------------


  @Override
  public boolean isApplicable(BaseFrame frame) {
    return accepts((SnapshotComparisonFrame) frame);
  }

  @Override
  public String formatValue(BaseFrame frame, String fileExtension) {
    return describeDisabled((SnapshotComparisonFrame) frame, fileExtension);
  }

  @Override
  public Icon getIcon(BaseFrame frame) {
    return getIcon((SnapshotComparisonFrame) frame);
  }

  @Override
  public ToolbarAction getRenderer(BaseFrame frame) {
    return getHelpComponent((SnapshotComparisonFrame) frame);
  }

  // }} Delegation methods
}
