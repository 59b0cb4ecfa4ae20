/*
 * Acts on nodes near the segment from start to end, in the direction of the segment's unit normal.
 * Only nodes on the normal's side, within threshold of the line and between the perpendiculars
 * through both endpoints are affected. The magnitude falls linearly from 1 at the line to 0 at
 * threshold, pointing toward the line when attractive and away from it otherwise.
 */
package layout.force;

public class LinearConstraintForce extends ForceBase {
  protected Point3 start;
  protected Point3 end;
  protected double length;
  protected double dx;
  protected double dy;
  protected double normalX;
  protected double normalY;

  protected double threshold;

  public void setEndpoints(Point3 start, Point3 end) {
    this.start = start;
    this.end = end;
    dx = end.getX() - start.getX();
    dy = end.getY() - start.getY();
    length = Math.sqrt(dx*dx+dy*dy);
    // (dy, −dx)/length is the unit normal. For example, start (0,0) and end (10,0) give dx = 10,
    // dy = 0 and the normal (0, −1).
    normalX = dy/length;
    normalY = -dx/length;
  }

  public double getThreshold() {
    return threshold;
  }

  public void setThreshold(double threshhold) {
    this.threshold = threshhold;
  }

  public LinearConstraintForce(Point3 start, Point3 end, double threshold) {
    this(start, end, threshold, true);
  }


  protected LinearConstraintForce(Point3 start, Point3 end, double threshold,
                                  boolean attractive) {
    super(attractive);
    setEndpoints(start, end);
    this.threshold = threshold;
  }

  public Point3 apply(NodeData context, EntityRecord spring, AbstractOverheadPage res) {
    Point3 pos = context.getPosition();
    double px = pos.getX()-start.getX();
    double py = pos.getY()-start.getY();
    // This is the cross product divided by length, giving a signed distance that is positive on
    // the normal's side. With the segment above, the point (5, −3) gives (5·0 − (−3)·10)/10 = 3.
    double dist = (px*dy-py*dx)/length;
    // For repulsion the distance is measured to the node's edge rather than its center.
    if(!attractive) dist -= context.getRadius();
    if(dist > threshold || dist <= 0.001) return res;
    // This expression equals −(pos − end)·(dx, dy)/length, so a negative value means the node lies
    // past the end. The next test likewise drops nodes that lie before the start.
    if((pos.getX()-end.getX())*normalY - (pos.getY()-end.getY())*normalX < 0)
      return res;
    if((pos.getX()-start.getX())*normalY - (pos.getY()-start.getY())*normalX > 0)
      return res;
    // For example, threshold 10 and dist 3 give 0.7. Negating the result for attraction points it
    // back toward the line: the point (5, −3) gets (0, 0.7).
    double force = 1d-dist/threshold;
    double fx = force*normalX;
    double fy = force*normalY;
    if(attractive){
      fx = -fx;
      fy = -fy;
    }
    res.setX(fx);
    res.setY(fy);
    res.setZ(0d);
    return res;

  }
}
