package graphml.io;

/**
 * A filter that accepts all ElementWriteEvents.
 */
class AcceptAllFilter implements ElementFilter {

  private final GraphMLHandler owner;

  AcceptAllFilter(GraphMLHandler owner) {
    this.owner = owner;
  }

  //=======================================
  // interface ElementFilter
  //

  public boolean accept(app.io.graphml.writer.ElementWriteEvent evt) {
    // Every event is accepted. Selection by element kind is left to the kind that
    // DataElementWriter passes to writeData.
    return true;
  }

  //
  // END interface ElementFilter
  //=======================================
}
