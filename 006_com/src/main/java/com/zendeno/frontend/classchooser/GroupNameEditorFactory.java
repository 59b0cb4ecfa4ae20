/*
 * Creates a new GroupNameEditor each time the grid asks for an editor in the group-name context.
 */
package com.zendeno.frontend.classchooser;

import com.jidesoft.grid.CellEditorFactory;

import javax.swing.CellEditor;

final class GroupNameEditorFactory implements CellEditorFactory {
  public CellEditor create() {
    return new GroupNameEditor();
  }
}
