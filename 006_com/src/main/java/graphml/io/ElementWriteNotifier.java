package graphml.io;

/**
 * This class forwards element write events to the GraphMLHandler.
 * @see GraphMLHandler#onElementWrite
 */
class ElementWriteNotifier implements app.io.graphml.writer.ElementWriteListener {
  private final GraphMLHandler owner;

  ElementWriteNotifier(GraphMLHandler owner) throws app.io.graphml.writer.GraphMLWriteException {
      this.owner = owner;
  }

  public void onElementWrite(app.io.graphml.writer.ElementWriteEvent evt) throws app.io.graphml.writer.GraphMLWriteException {
    // Routes through onElementWrite, not fireElementWrite, so subclass overrides of onElementWrite
    // take effect.
    owner.onElementWrite(evt);
  }
}
