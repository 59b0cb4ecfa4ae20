/*
 * An undoable step between two heap walker views. Undo returns to viewId with its saved state and
 * redo shows redoViewId. When the before and after object set handles differ, both also switch the
 * controller's current set.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.core.comm.messages.ObjectSetHandle;
import com.zendeno.frontend.heapview.ViewContainerPanel;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

public class ViewChangeEdit extends AbstractUndoableEdit {
    private UndoHistory history;

    private ViewContainerPanel context;
    private String viewId;
    private ViewState state;
    private ViewState fallbackState;
    private String redoViewId;

    private ObjectSetHandle beforeHandle;
    private ObjectSetHandle afterHandle;

    public ViewChangeEdit(UndoHistory history, ViewContainerPanel context, String viewId, ViewState state,
                          String redoViewId, ObjectSetHandle beforeHandle, boolean loading) {
        this.history = history;
        this.context = context;
        this.viewId = viewId;
        this.state = state;
        this.redoViewId = redoViewId;

        this.beforeHandle = beforeHandle;
        if (!loading) {
            afterHandle = beforeHandle;
        }
    }

    public void setAfterHandle(ObjectSetHandle afterHandle) {
        this.afterHandle = afterHandle;
    }

    /**
     * Absorbs only plain AbstractUndoableEdit markers, which UndoHistory.discardRedo adds; any
     * other edit is refused and gets its own place in the manager.
     */
    @Override
    public boolean addEdit(UndoableEdit edit) {
        return edit.getClass() == AbstractUndoableEdit.class;
    }

    public ViewState getState() {
        return state;
    }

    /**
     * When history.canRedo() is false at this point, the view state shown before undoing is kept
     * as fallbackState for a later redo. Handles are compared by identity, and the tree view is
     * cleared only when there is an after handle to leave. The view id home is shown through
     * showClasses rather than showView.
     */
    @Override
    public void undo() {
        if (!history.canRedo()) {
            fallbackState = context.getCurrentViewState();
        }

        super.undo();

        HeapWalkerView controller = context.getController();

        if (beforeHandle != afterHandle) {
            if (afterHandle != null) {
                context.getTreeView().clear();
            }

            controller.setCurrentSet(beforeHandle);
        }

        if (viewId.equals("home")) {
            controller.showClasses(state);
        } else {
            context.showView(viewId, true, false, state);
            controller.getDumpAction().setEnabled(true);
        }
    }

    @Override
    public void redo() {
        super.redo();

        HeapWalkerView controller = context.getController();

        if (beforeHandle != afterHandle) {
            controller.setCurrentSet(afterHandle);

            if (afterHandle != null) {
                ComponentBase source = controller.getSetState().getSource();
                context.getTreeView().setSource(source);
            }
        }

        // Prefers the state stored by the following ViewChangeEdit in the history and falls back
        // to fallbackState when getRedoState finds none.
        ViewState state = history.getRedoState();
        if (state == null) {
            state = fallbackState;
        }

        context.showView(redoViewId, true, false, state);
        controller.getDumpAction().setEnabled(true);
    }
}
