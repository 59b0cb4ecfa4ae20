package app.linked;

/**
 * Listener registered with a Graph; receives every structural change as a GraphEvent.
 */
public interface UndoEdit {
    public void onGraphEvent(GraphEvent event);
}
