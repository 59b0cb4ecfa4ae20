/*
 * Mutable per-node record of position, size, layer, weights and index; the constructor leaves
 * width and height at zero.
 */
package app.bus.router;

class LayoutNode {

  public double x;
  public double y;
  public double width;
  public double height;
  public int layer;
  public double weight;
  public double initialWeight;
  public double maxWeight;
  public int index;

  public LayoutNode(final int index, final double x, final double y, final double weight,
      final double maxWeight) {
    this.x = x;
    this.y = y;
    this.index = index;
    this.weight = weight;
    // initialWeight keeps the constructor's weight even after weight changes; layer starts at -1.
    initialWeight = weight;
    this.maxWeight = maxWeight;
    layer = -1;
  }
}
