/*
 * Creates a new ClassPathChooser as the editor for String cells in ClassPathChooser's editor
 * context, which the name column uses.
 */
package com.zendeno.frontend.classchooser;

import com.jidesoft.grid.CellEditorFactory;

import javax.swing.CellEditor;

final class TextCellEditorFactory implements CellEditorFactory {
  public CellEditor create() {
    return new ClassPathChooser();
  }
}
