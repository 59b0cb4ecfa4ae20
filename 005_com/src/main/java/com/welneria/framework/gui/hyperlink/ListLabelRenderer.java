/*
 * Draws list cells as styled labels. Whenever the base renderer asks for customization, it clears
 * the old styles and the shared builder, lets a subclass fill the builder for the current cell,
 * and then applies the builder to this label.
 */
package com.welneria.framework.gui.hyperlink;

import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JList;

public abstract class ListLabelRenderer extends StyledListCellRenderer {

  private StyledLabelBuilder builder = new StyledLabelBuilder();

  protected abstract void customize(
      StyledLabelBuilder builder,
      JList list, Object value, int index, boolean isSelected, boolean cellHasFocus);

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    Component ret = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

    // selected cells ignore the style colours, unselected ones keep them
    setIgnoreColorSettings(isSelected && index > -1);
    return ret;
  }

  @Override
  protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    // One renderer and one builder serve every cell, so both are cleared before the subclass adds
    // this cell's content.
    clearStyleRanges();
    builder.clear();
    customize(builder, list, value, index, isSelected, cellHasFocus);
    builder.configure(this);
  }

  /**
   * Returns the colour if this renderer is enabled, or null otherwise.
   */
  protected Color colorIfEnabled(Color color) {
    return isEnabled() ? color : null;
  }
}
