/*
 * Cancels the edge drag mode's drag when an undo event of kind 5 targets the edge this listener
 * was built for. All other events are ignored.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.UndoEdit;
import app.linked.UndoEvent;

class RerouteUndo implements UndoEdit {
    private final Edge target;
    private final EdgeDragMode editor;

    RerouteUndo(EdgeDragMode editor, Edge target) {
        this.editor = editor;
        this.target = target;
    }

    public void onEvent(UndoEvent event) {
        if (event.getKind() == 5
                && event.getTarget().equals(target)) {
            EdgeDragMode.cancelDrag(editor);
        }
    }
}
