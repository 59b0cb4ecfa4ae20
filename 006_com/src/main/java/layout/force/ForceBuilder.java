/*
 * Holds one active ForceCalculator, chosen by the most recent setup call. Each setup call replaces
 * the one before, clear drops it, and calculate hands the work to it or returns target unchanged.
 * The setup methods wrap the Scalar, NodeBox, AnchorForce or SpringForce kept in the fields inside
 * a new ScalarFalloffForce. Because those wrapped objects are reused, a later setup changes the
 * same instance that an earlier force also refers to.
 */
package layout.force;

public class ForceBuilder implements ForceCalculator {
  private ForceCalculator activeForce;
  private Scalar scalar = new Scalar(1.0);
  /**
   * Default box at 0,0, 500 by 500 with margin 50; setupRectangle overwrites it.
   */
  private NodeBox boundary = new NodeBox(0.0d, 0.0d, 500.0d, 500.0d, 50.0d);
  private SpringForce rectangleForce = new SpringForce();
  private AnchorForce radialForce = new AnchorForce();

  public void setupFalloff(double value) {
    scalar.set(value);
    double falloffRadius = 1000.0d;
    ScalarFalloffForce force = new ScalarFalloffForce(scalar,
        ScalarFalloffForce.MODE_FIRST, 0d, falloffRadius);
    force.setStrength(0.1d);
    activeForce = force;
  }

  public void setupRectangle(double x, double y, double w, double h) {
    if ((w <= 0) || (h <= 0)) {
      throw new IllegalArgumentException("Width and height must be > 0");
    }
    // Stiffness is the smaller side divided by 3, clamped to [10, 50]. For example, 300×90 gives
    // 30, while 600×600 gives 200, which is cut to 50.
    double stiffness = Math.max(10d, Math.min(50.0d, Math.min(w, h) / 3.0d));
    // The box grows by the stiffness on every side. For example, x = 0, w = 300 and stiffness 30
    // give a box from −30 that is 360 wide.
    boundary.setBounds(x - stiffness, y - stiffness, w + 2*stiffness, h + 2*stiffness);
    boundary.setMargin(stiffness);
    ScalarFalloffForce force = new ScalarFalloffForce(boundary,
            ScalarFalloffForce.MODE_SECOND, 0d, 1.0d);
    force.setStrength(1.0d);
    activeForce = force;
  }

  public void setupRadial(double x, double y, double r) {
    if (r <= 0) {
      throw new IllegalArgumentException("Radius must be > 0");
    }
    double stiffness = Math.max(10d, Math.min(50.0d, r / 3.0d));
    radialForce.setAnchor(new Point3F(x, y, 0.0d));
    // The natural length is the radius plus the stiffness. For example, r = 60 gives stiffness 20
    // and a length of 80.
    radialForce.setNaturalLength(r + stiffness);
    radialForce.setStiffness(stiffness);
    ScalarFalloffForce force = new ScalarFalloffForce(radialForce,
            ScalarFalloffForce.MODE_SECOND, 0d, 1.0d);
    force.setStrength(1.0d);
    activeForce = force;
  }

  public void clear() {
    activeForce = null;
  }

  /**
   * With no active force, target is returned as passed in, so the caller's accumulator is left
   * unchanged.
   */
  public Point3 calculate(NodeData data, EntityRecord record, AbstractOverheadPage target) {
    if (activeForce != null) {
      return activeForce.calculate(data, record, target);
    } else {
      return target;
    }
  }

  public void setupRectangleFrame(double x, double y, double w, double h) {
    if ((w <= 0) || (h <= 0)) {
      throw new IllegalArgumentException("width and height must be > 0");
    }
    double stiffness = Math.max(10d, Math.min(50.0d, Math.min(w / 3.0d, h / 3.0d)));

    rectangleForce.setStiffness(stiffness);
    rectangleForce.setAnchor(new Point3F(x + (w * 0.5), y + (h * 0.5), 0.0d));
    // Half the width minus the stiffness becomes the natural length, and half the height minus the
    // stiffness becomes the weight. For example, 200×120 gives stiffness 40, length 60 and weight
    // 20.
    rectangleForce.setNaturalLength((w * 0.5) - stiffness);
    rectangleForce.setWeight((h * 0.5) - stiffness);
    ScalarFalloffForce force = new ScalarFalloffForce(rectangleForce,
            ScalarFalloffForce.MODE_SECOND, 0d, 1d);
    force.setStrength(1d);
    activeForce = force;
  }
}
