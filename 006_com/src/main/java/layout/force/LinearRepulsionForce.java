/*
 * Pushes a node away from the anchor, or pulls it toward it when attractive, with a magnitude
 * falling linearly from 1 at the anchor to 0 at naturalLength; nodes beyond naturalLength get res
 * back unchanged.
 */
package layout.force;

public class LinearRepulsionForce extends AnchoredForce {
  public LinearRepulsionForce() {
    super();
  }

  public LinearRepulsionForce(Point3 anchor, double naturalLength) {
    super(anchor, naturalLength);
  }

  public LinearRepulsionForce(boolean attractive) {
    super(attractive);
  }

  public LinearRepulsionForce(Point3 anchor, double naturalLength, boolean attractive) {
    super(anchor, naturalLength, attractive);
  }

  public Point3 apply(NodeData context, EntityRecord spring, AbstractOverheadPage res) {
    final Point3 pos = context.getPosition();
    double dx = anchor.getX() - pos.getX();
    double dy = anchor.getY() - pos.getY();
    double dist;
    if(attractive) {
      dist = Math.sqrt(dx * dx + dy * dy);
      // When attractive, the radius is subtracted only while the abort flag is set; repulsion
      // always measures to the node's edge.
      if(LayoutGraphData.abortFlag != 0) {
        dist = Math.sqrt(dx * dx + dy * dy) - context.getRadius();
      }
    } else {
      dist = Math.sqrt(dx * dx + dy * dy) - context.getRadius();
    }
    // The lower bound of 0.001 keeps the later division by dist finite when a node sits on the
    // anchor or overlaps it.
    dist = Math.max(dist, 0.001);
    if(dist > naturalLength || dist < 0.001) {
      return res;
    }
    // For example, naturalLength 50 and dist 20 give 0.6; dx/dist is the direction, which is then
    // scaled by this value.
    double dist_shifted = (1d-dist/naturalLength);
    dx = dx / dist * dist_shifted;
    dy = dy / dist * dist_shifted;
    res.setX(attractive ? dx : -dx);
    res.setY(attractive ? dy : -dy);
    res.setZ(0);
    return res;
  }

}
