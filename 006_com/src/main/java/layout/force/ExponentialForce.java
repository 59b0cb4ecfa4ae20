/*
 * Pulls a node toward an anchor, or pushes it away, with a magnitude of q·e^(−q), where q is the
 * squared anchor distance divided by four times the squared natural length; nodes farther than
 * naturalLength get res back unchanged.
 */
package layout.force;

/**
 * Force that brings the affected node to (or repels it from) an anchor
 * position with a strength that follows an exponential curve.
 */
public class ExponentialForce extends AnchoredForce {
  public ExponentialForce() {
    super();
  }

  public ExponentialForce(Point3 anchor, double naturalLength) {
    super(anchor, naturalLength);
  }

  public ExponentialForce(Point3 anchor, double naturalLength, boolean attractive) {
    super(anchor, naturalLength, attractive);
  }

  public ExponentialForce(boolean attractive) {
    super(attractive);
  }

  public Point3 apply(NodeData context, EntityRecord spring, AbstractOverheadPage res) {
    final Point3 pos = context.getPosition();

    double dx = anchor.getX() - pos.getX();
    double dy = anchor.getY() - pos.getY();
    double q = dx * dx + dy * dy;
    double dist;
    // The attractive case measures to the node center and subtracts the radius only when the abort
    // flag is set; the repulsive case always measures to the node's edge.
    if(attractive) {
      dist = Math.sqrt(q);
      if(LayoutGraphData.abortFlag != 0) {
        dist = Math.sqrt(q) - context.getRadius();
      }
    } else {
      dist = Math.sqrt(q) - context.getRadius();
    }
    dist = Math.max(dist, 0.001);
    if(dist > naturalLength || dist < 0.001) {
      return res;
    }
    // q uses the raw squared center distance, not the radius-reduced dist. For example,
    // naturalLength 10 at distance 10 gives q = 100/400 = 0.25 and a magnitude of 0.25·e^(−0.25) ≈
    // 0.195.
    q = q/(naturalLength * naturalLength * 4d);
    final double dist_shifted = Math.exp(-q)*q;
    // Dividing by dist turns the offset into a direction, and the result is then scaled by the
    // curve value; the sign is flipped below for repulsion.
    dx = dx / dist * dist_shifted;
    dy = dy / dist * dist_shifted;
    res.setX(attractive ? dx : -dx);
    res.setY(attractive ? dy : -dy);
    res.setZ(0);
    return res;
  }
}
