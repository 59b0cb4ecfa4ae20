package graph.centrality;

import graph.transform.WeightBase;

/**
 * Provides uniform weight of 1 for all edges.
 */
class UnitWeights extends WeightBase {
  /**
   * Every edge weighs 1, so longest paths count edges.
   */
  @Override
  public int weight(Object edge) {
    return 1;
  }
}
