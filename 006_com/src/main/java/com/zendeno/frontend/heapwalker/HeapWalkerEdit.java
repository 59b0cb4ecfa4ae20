/*
 * Base class for undoable heap walker edits. Each subclass supplies one presentation name, which
 * is used as both the undo label and the redo label, and builds the HeapDumpSetData request for
 * its edit. The undo support object and the view host are stored at construction and exposed
 * through getters for subclasses.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.frontend.undo.UndoEdit;
import com.zendeno.frontend.selection.view.ViewHost;

public abstract class HeapWalkerEdit extends UndoEdit {

    private HeapWalkerUndoSupport walker;
    private ViewHost model;

    public HeapWalkerEdit(HeapWalkerUndoSupport walker, ViewHost model) {
        this.walker = walker;
        this.model = model;
    }

    public abstract String presentationName();

    public abstract HeapDumpSetData createRequest();

    public HeapWalkerUndoSupport getWalker() {
        return walker;
    }

    public ViewHost getModel() {
        return model;
    }

    @Override
    public String getUndoPresentationName() {
        return presentationName();
    }

    @Override
    public String getRedoPresentationName() {
        return presentationName();
    }
}
