/*
 * Mutable holder of three double coordinates, all zero at creation, with no behavior.
 */
package app.graph.layout2;

/* Three-component vector. */

final class Vector3
{
  public double coordX;
  public double coordY;
  public double coordZ;
}
