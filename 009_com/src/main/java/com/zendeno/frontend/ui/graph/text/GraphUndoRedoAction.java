/*
 * Undo and redo handler tied to GraphUndoableEdit. It names that edit class, supplies localized
 * undo and redo descriptions, and reports itself active unconditionally.
 */
package com.zendeno.frontend.ui.graph.text;

import com.welneria.framework.gui.undo.UndoRedoHandler;
import com.zendeno.frontend.FrontendMessages;

public class GraphUndoRedoAction extends UndoRedoHandler<GraphUndoableEdit> {
    @Override
    protected Class<GraphUndoableEdit> getEditClass() {
        return GraphUndoableEdit.class;
    }

    @Override
    public String getUndoDescription() {
        return FrontendMessages.getMessage("graph.undo.description");
    }

    @Override
    public String getRedoDescription() {
        return FrontendMessages.getMessage("graph.redo.description");
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
