package app.linked;

/**
 * Cursor over a sequence of nodes; node() is the typed current element.
 */
public interface NodeCursor extends Cursor2 {
    public Node3 node();
}
