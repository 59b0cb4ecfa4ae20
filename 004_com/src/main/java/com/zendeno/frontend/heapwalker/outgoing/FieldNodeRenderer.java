/*
 * Renders one FieldNode as a styled tree label: the field name in bold, then an optional gray note
 * naming the declaring class, then "=" and the value. The open, closed and leaf icons are all the
 * same blank icon.
 */
package com.zendeno.frontend.heapwalker.outgoing;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;

import com.welneria.framework.gui.BlankIcon;
import com.welneria.framework.gui.renderers.StyledTreeRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.config.ConfigManager;
import com.zendeno.core.events.FieldDescriptor;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

public class FieldNodeRenderer extends StyledTreeRenderer {

  private static final Icon EMPTY_ICON = new BlankIcon(0, 16);
  private static final Color GRAY_COLOR = new Color(0x80, 0x80, 0x80);

  private HeapWalkerView context;

  public FieldNodeRenderer(HeapWalkerView context) {
    this.context = context;
    setOpenIcon(EMPTY_ICON);
    setClosedIcon(EMPTY_ICON);
    setLeafIcon(EMPTY_ICON);
  }

  @Override
  protected void customizeStyledLabel(
      JTree tree,
      Object value,
      boolean sel,
      boolean expanded,
      boolean leaf,
      int row,
      boolean hasFocus) {
    // The renderer instance is reused for every row, so style ranges left from the previous row
    // must be cleared first.
    clearStyleRanges();
    FieldNode fieldNode = (FieldNode) value;
    FieldDescriptor fd = fieldNode.getField();
    StyledLabelBuilder builder = new StyledLabelBuilder();
    builder.add(fd.getName(), Font.BOLD);
    // The declaring class is added only when the setting is on and differs from the owner's class.
    // The classes are compared by reference, so an inherited field gets the note and a field of
    // the owner's own class does not.
    if (isDeclaredClassShown() && fieldNode.getOwner().getClassInfo() != fd.getDeclaringClass()) {
      builder.add(
          " ("
              + FrontendMessages.getMessage(
                  "declared.by.0.label", new Object[] {fd.getDeclaringClass().getDisplayName()})
              + ")",
          GRAY_COLOR);
    }

    builder.add(" = ");

    Object fieldValue = fieldNode.getValue();
    // A null value stands for a field value that was not recorded. The bracketed unrecorded label
    // is shown in its place instead of the text "null".
    if (fieldValue != null) {
      builder.add(fieldValue.toString());
    } else {
      builder.add("[" + FrontendMessages.getMessage("unrecorded.label") + "]");
    }

    builder.configure(this);
  }

  /**
   * The setting is read on every render, so toggling it affects the next repaint without a new
   * renderer.
   */
  private boolean isDeclaredClassShown() {
    return ConfigManager.getInstance().getSettings().getHeapWalkerSettings().isShowDeclaringClass();
  }
}
