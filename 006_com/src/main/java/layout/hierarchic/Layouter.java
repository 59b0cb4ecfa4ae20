package layout.hierarchic;

import app.linked.EdgeList;

/**
 * A <code>Layouter</code> is responsible for layouting the graph of
 * a context.
 */
public interface Layouter {
  /**
   * Performs the layouting.
   *
   * @param data context holding the graph to layout
   */
  public void layout(AlgorithmContext data);

  /**
   * Returns the planarization computed by the layout.
   *
   * @return planarization edges
   */
  public EdgeList getPlanarization();
}
