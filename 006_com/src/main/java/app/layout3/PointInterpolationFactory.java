/*
 * Builds LinearInterpolations that store port positions relative to a node's center.
 * createInterpolation blends between two points, createProvider fixes one target point, and
 * createLabelModel adds the node's current center back; with center (100,50), target (110,45) is
 * stored as (10,-5) and becomes (210,45) once the center is (200,50).
 */
package app.layout3;

import app.geom.Point2;

final class PointInterpolationFactory implements InterpolationFactory {
  PointInterpolationFactory() {
  }

  public Interpolation createInterpolation(Point2 source, Point2 target) {
    return new LinearInterpolation(this, source, target);
  }

  public Interpolation createProvider(NodeRealizer realizer, Point2 target) {
    // absolute -> relative
    Point2 p = new Point2(target.getX() - realizer.getCenterX(),
                            target.getY() - realizer.getCenterY());
    return new LinearInterpolation(this, p, p);
  }

  public Point2 createLabelModel(PortCandidate portCandidate, Interpolation interpolation) {
    // The cast requires an interpolation built by this factory.
    LinearInterpolation li = (LinearInterpolation) interpolation;
    NodeRealizer realizer = portCandidate.getRealizer();
    // relative interpolated offset -> absolute location
    return new Point2(realizer.getCenterX() + LinearInterpolation.getCurrentX(li),
                      realizer.getCenterY() + LinearInterpolation.getCurrentY(li));
  }
}
