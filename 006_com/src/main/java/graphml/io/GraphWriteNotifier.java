package graphml.io;

/**
 * This class forwards graph write events to the GraphMLHandler
 * @see GraphMLHandler#onGraphWrite
 */
class GraphWriteNotifier implements app.io.graphml.writer.ElementWriter {
  private final GraphMLHandler owner;

  GraphWriteNotifier(GraphMLHandler owner) throws app.io.graphml.writer.GraphMLWriteException {
      this.owner = owner;
  }
  
  public void onGraphWrite(app.io.graphml.writer.WriteContext context) throws app.io.graphml.writer.GraphMLWriteException {
    // Routes through onGraphWrite, so subclass overrides of onGraphWrite take effect.
    owner.onGraphWrite(context);
  }
}
