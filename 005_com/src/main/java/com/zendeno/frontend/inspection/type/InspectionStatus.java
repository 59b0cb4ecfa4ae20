/*
 * Describes the three states of an inspection, each with a localized label, an optional button
 * label and action icon, and a status icon, all resolved once at enum initialization. WORKING
 * passes null for its button label and action icon, so getButtonLabel and getActionIcon return
 * null in that state.
 */
package com.zendeno.frontend.inspection.type;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import javax.swing.Icon;

public enum InspectionStatus {
  /**
   * NONE uses the working image as its action icon and the none image as its status icon.
   */
  NONE(HeapWalkerMessages.getString("inspection.status.none"), HeapWalkerMessages.getString("inspection.status.button.none"), "status_working_16.png", "status_none_16.png"),
  WORKING(HeapWalkerMessages.getString("inspection.status.working"), null, null, "status_working_16.png"),
  CALCULATED(HeapWalkerMessages.getString("inspection.status.calculated"), HeapWalkerMessages.getString("inspection.status.button.calculated"), "goto_16.png", "status_ok_16.png");

  private final String label;
  private final String buttonLabel;
  /**
   * Not final because it is assigned only when an action icon name is given; otherwise it stays
   * null.
   */
  private Icon actionIcon;
  private final Icon statusIcon;

  private InspectionStatus(String label, String buttonLabel, String actionIcon, String statusIcon) {
    this.label = label;
    this.buttonLabel = buttonLabel;
    if (actionIcon != null) {
      this.actionIcon = DialogUtil.getIcon(actionIcon);
    }

    this.statusIcon = DialogUtil.getIcon(statusIcon);
  }

  public String getButtonLabel() {
    return buttonLabel;
  }

  public Icon getActionIcon() {
    return actionIcon;
  }

  public Icon getStatusIcon() {
    return statusIcon;
  }

  @Override
  public String toString() {
    return label;
  }
}
