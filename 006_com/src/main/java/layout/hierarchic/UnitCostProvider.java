package layout.hierarchic;

import app.transform.DataProviderAdapter;

/**
 * Assigns unit costs to each edge, thus the algorithm concentrates
 * on the number of crossings.
 */
class UnitCostProvider
    extends DataProviderAdapter {
  private final HierarchicLayouter owner;


  /** Constructor. */
  UnitCostProvider(HierarchicLayouter owner) {
    this.owner = owner;
  }


  /**
   * Returns 1 as the cost for any object.
   *
   * @param object some edge
   * @return 1
   */
  public int b(Object object) {
    // Every edge costs 1, so path length and crossing cost equal plain edge counts.
    return 1;
  }

} // end of class UnitCostProvider
