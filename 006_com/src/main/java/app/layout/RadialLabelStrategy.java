package app.layout;

import app.geom.Box2;
import app.geom.Outline;
import app.geom.Point2;
import app.geom.Size;
import app.linked.ChainList;

/**
 * Label placement model that describes the position of a label by its
 * distance from the source node's center and its angle relative to the
 * direction from the source node's center towards the first bend (or the
 * target node's center if there is none).
 */
public class RadialLabelStrategy implements LabelPlacementModel {


  /**
   * Creates a parameter (<code>RadialParameter(20, 20, 0)</code>).
   *
   * @see app.layout.RadialParameter
   */
  public Object createParameter() {
    // Radius 20, angle 20 and label angle 0; getLabelBox adds the angle to an angle in radians.
    return new RadialParameter(20, 20, 0);
  }

  // compute the parameter
  public Object getParameter(Outline label, BendList connector, NodeBounds source, NodeBounds target) {

    if (EdgeRouter.hasNaN(label)) {
      throw new IllegalArgumentException("Invalid label bounds: " + label);
    }

    Point2 endPoint;

    Point2 anchor = connector.getSourcePoint();

    // The source point is relative to the source node's center, e.g. node (0,0) 40x20 with offset
    // (5,0) gives (25,10).
    Point2 sourceNodeCenter = new Point2(anchor.getX() + source.getX() + source.getWidth() / 2,
            anchor.getY() + source.getY() + source.getHeight() / 2);
    if (connector.getSide() == 0) {
      Point2 endAnchor = connector.getTargetPoint();
      endPoint = new Point2(endAnchor.getX() + target.getX() + target.getWidth() / 2,
              endAnchor.getY() + target.getY() + target.getHeight() / 2);

    } else {
      endPoint = connector.getPoint(0);
    }
    double edgeAngle = angleBetween(sourceNodeCenter, endPoint);

    Box2 bounds = label.getBox();
    // this is the middle of the actual bounding box of the label
    Point2 labelLocation = new Point2(bounds.getOriginX() + bounds.getWidth() / 2,
            bounds.getOriginY() + bounds.getHeight() / 2);

    // A plain difference of two atan2 results, not normalized, so it may lie anywhere between -2π
    // and 2π.
    double angle = angleBetween(sourceNodeCenter, labelLocation) - edgeAngle;

    double deltaX = labelLocation.getX() - sourceNodeCenter.getX();
    double deltaY = labelLocation.getY() - sourceNodeCenter.getY();
    double distance = (deltaX == 0 && deltaY == 0) ? 0 : Math.sqrt(deltaX * deltaX + deltaY * deltaY);

    // The label's own rotation is kept as the third value.
    return newParameter(distance, angle, label.getAngle());
  }

  private Object newParameter(double radius, double angle, double positionAngle) {
    return new RadialParameter(radius, angle, positionAngle);
  }

  private double angleBetween(Point2 source, Point2 target) {
    double deltaX = target.getX() - source.getX();
    double deltaY = target.getY() - source.getY();
    return (deltaX == 0 && deltaY == 0) ? 0 : Math.atan2(deltaY, deltaX);
  }

  // place the label according to the value parameter
  public Outline getLabelBox(Size labelSize, BendList connector, NodeBounds source, NodeBounds target, Object parameter) {
    Point2 endPoint;

    Point2 anchor = connector.getSourcePoint();
    Point2 startRelativeCoords = anchor;
    Point2 start = new Point2(startRelativeCoords.getX() + source.getX() + source.getWidth() / 2,
            startRelativeCoords.getY() + source.getY() + source.getHeight() / 2);
    if (connector.getSide() == 0) {
      Point2 endAnchor = connector.getTargetPoint();
      endPoint = new Point2(endAnchor.getX() + target.getX() + target.getWidth() / 2,
              endAnchor.getY() + target.getY() + target.getHeight() / 2);
    } else {
      endPoint = connector.getPoint(0);
    }

    double edgeAngle = angleBetween(start, endPoint);

    // Null falls back to the default parameter; any other type than RadialParameter throws.
    RadialParameter placement = (parameter != null ? (RadialParameter) parameter : (RadialParameter) createParameter());

    edgeAngle += placement.angle;

    double cosine = Math.cos(edgeAngle);
    double sine = Math.sin(edgeAngle);

    Outline labelRect = new Outline(0,0,labelSize.getWidth(), labelSize.getHeight());
    labelRect.setAngle(placement.getLabelAngle());
    // The rotated box size is used for centering, not the unrotated label size.
    Box2 bounds = labelRect.getBox();
    // position the label box along the edge axis, still in absolute coordinates
    Point2 radiusPoint = new Point2(start.getX() + cosine * placement.radius - bounds.getWidth() / 2,
            start.getY() + sine * placement.radius - bounds.getHeight() / 2);
    // The halves cancel, so setLocation gets start plus radius along the direction, e.g. start
    // (0,0), radius 20, angle 0 gives (20,0).
    labelRect.setLocation(radiusPoint.x + bounds.getWidth() * 0.5d, radiusPoint.y + bounds.getHeight() * 0.5d);

    return labelRect;
  }

  /**
   * Returns a list with a single candidate placed at the label's current box.
   */
  public ChainList getCandidates(LabelLayoutInfo label, BendList connector, NodeBounds source, NodeBounds target) {
    ChainList returnValue = new ChainList();
    // Only one candidate, reusing the current box and payload.
    returnValue.add(new PlacedLabel(label.getBox(), label.getPayload(), label));
    return returnValue;
  }
}
