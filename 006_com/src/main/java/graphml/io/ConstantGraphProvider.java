package graphml.io;

import app.linked.GraphItem;

/**
 * A GraphProvider that always returns the same graph item.
 */
class ConstantGraphProvider implements GraphProvider {

  private final GraphItem graph;

  private final GraphMLHandler owner;

  ConstantGraphProvider(GraphMLHandler owner, GraphItem graph) {
    this.owner = owner;
    this.graph = graph;
  }

  //=======================================
  // interface GraphProvider
  //

  public GraphItem getGraph(io.graphml.reader.ElementReadEvent event) {
    // The same item is returned for every event, whichever element is being read.
    return this.graph;
  }

  //
  // END interface GraphProvider
  //=======================================
}
