package app.layout3;

import app.linked.Lifecycle;

/** Receives callback after a new edit is recorded. */
public interface EditListener {
    /**
     * Called after the edit has been pushed on the stack.
     */
    public void onEdit(Lifecycle e);
}
