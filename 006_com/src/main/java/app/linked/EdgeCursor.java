package app.linked;

/**
 * Cursor over a sequence of edges; edge() is the typed current element.
 */
public interface EdgeCursor extends Cursor2 {
    public Edge edge();
}
