/*
 * Edits a group's name in a text editor that shows a bold "Group name:" label with the group icon
 * on its left and adds nothing on its right.
 */
package com.zendeno.frontend.classchooser;

import com.welneria.framework.gui.editor.ButtonTextCellEditor;
import com.jidesoft.grid.EditorContext;

import java.awt.Font;
import java.util.List;

import javax.swing.JLabel;

public class GroupNameEditor extends ButtonTextCellEditor {
  /**
   * FilterGroupNode returns this context for its name column, and FilterPanel registers this
   * editor and GroupNameRenderer under it.
   */
  public static final EditorContext GROUP_NAME_CONTEXT = new EditorContext( "groupName" );

  @Override
  protected void addWestComponents( List components ) {
    JLabel label = new JLabel( "Group name: " );
    label.setIcon( GroupNameRenderer.GROUP_ICON );
    label.setFont( label.getFont().deriveFont( Font.BOLD ) );
    components.add( label );
  }

  @Override
  protected void addEastComponents( List components ) {
  }
}
