package com.welneria.obf.editor;

import javax.swing.CellEditor;
import javax.swing.JComponent;

/**
 * Cell editor that supplies an editing component for a cell.
 */
public interface NodeCellEditor
      extends CellEditor {
    /**
     * Subclasses should return the Component used as the actual editor.
     *
     * @param anchor of editing component
     * @param state CellState to edit
     * @param item Item being edited
     * @param clickOnly flag passed by the caller
     * @return component to use for editing
     */
    JComponent getEditorComponent(Anchor anchor, CellState state, Object item, boolean clickOnly);
}
