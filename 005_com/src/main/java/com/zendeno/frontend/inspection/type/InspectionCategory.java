/*
 * Lists the groups into which inspections are sorted, each with a localized label and an icon,
 * both resolved once when the enum is initialized. toString returns the label, so anything that
 * renders the constant through toString shows the localized text.
 */
package com.zendeno.frontend.inspection.type;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import javax.swing.Icon;

public enum InspectionCategory {
  DUPLICATE(HeapWalkerMessages.getString("inspections.category.duplicate"), "inspections_duplicate"),
  COLLECTIONS(HeapWalkerMessages.getString("inspections.category.collections"), "inspections_collections"),
  REFERENCE(HeapWalkerMessages.getString("inspections.category.reference"), "inspections_references"),
  WEAK_REFERENCES(HeapWalkerMessages.getString("inspections.category.weak.references"), "inspections_weak"),
  STACK_REFERENCES(HeapWalkerMessages.getString("inspections.category.stack.references"), "inspections_stack"),
  THREAD_LOCALS(HeapWalkerMessages.getString("inspections.category.thread.locals"), "inspections_thread"),
  CLASSES(HeapWalkerMessages.getString("inspections.category.classes"), "inspections_classes"),
  CUSTOM(HeapWalkerMessages.getString("inspections.category.custom"), "inspections_custom");

  private final String label;
  private final Icon icon;

  private InspectionCategory(String label, String icon) {
    this.label = label;

    // The icon base name is completed with a fixed suffix before lookup through DialogUtil, e.g.
    // "inspections_duplicate" becomes "inspections_duplicate_16.png".
    this.icon = DialogUtil.getIcon(icon + "_16.png");
  }

  public Icon getIcon() {
    return icon;
  }

  @Override
  public String toString() {
    return label;
  }
}
