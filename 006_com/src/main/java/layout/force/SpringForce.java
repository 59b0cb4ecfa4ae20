/*
 * Provides two force computations. calculate takes the node's offset from the graph center,
 * stretches it horizontally by a factor from computeStep and shrinks it vertically by the same
 * factor. computeForce pulls a point toward the anchor once it lies beyond naturalLength minus
 * stiffness, with the vertical axis scaled by weight over naturalLength.
 */
package layout.force;

/**
 * Force that stretches the layout towards a desired aspect ratio.
 */
public class SpringForce implements ForceCalculator {

    /** Desired ratio of horizontal to vertical spread. */
    private double stiffness;
    private double naturalLength = 0.0D;
    private double weight = 0.0D;
    private Point3 anchor = new Point3F();

    SpringForce(double stiffness) {
        this.stiffness = stiffness;
    }

    public SpringForce() {
        this(0.2);
    }

    public SpringForce(Point3 anchor, double stiffness, double naturalLength, double weight) {
        this.stiffness = stiffness;
        this.naturalLength = naturalLength;
        this.weight = weight;
        this.anchor = anchor;
    }

    @Override
    public Vector2 calculate(LayoutState state, LayoutContext layoutContext, MutableVector3 result) {
        Vector2 center = state.getCenter();
        double stretch = computeStep(layoutContext);
        // Returns with result untouched when the spread ratio gives a factor that is not finite or
        // is nearly zero. A vertical spread of zero, for example, makes the ratio infinite and the
        // factor 0.
        if (Double.isNaN(stretch) || Double.isInfinite(stretch) || stretch < 1e-7) {
            return result;
        }
        Vector2 graphCenter = layoutContext.getGraphState().getCenter();
        center.interpolate(graphCenter, result);
        // If interpolate left the vector (x, y) in result, this addition turns it into (x*stretch,
        // y/stretch).
        result.add(
                result.getX() * stretch - result.getX(),
                    result.getY() / stretch - result.getY(), 0);
        return result;
    }

    public void setStiffness(double stiffness) {
        this.stiffness = stiffness;
    }

    public double getStiffness() {
        return stiffness;
    }

    public double getNaturalLength() {
        return this.naturalLength;
    }

    public void setNaturalLength(double naturalLength) {
        this.naturalLength = naturalLength;
    }

    public double getWeight() {
        return this.weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public Point3 getAnchor() {
        return this.anchor;
    }

    public void setAnchor(Point3 anchor) {
        this.anchor = anchor;
    }

    /**
     * Example: spreadX 200 and spreadY 100 give a ratio of 2, so a stiffness of 0.2 yields
     * sqrt(0.1), about 0.316.
     */
    double computeStep(LayoutContext layoutContext) {
        double ratio =
                (layoutContext.getGraphState().getSpreadX()) /
                    layoutContext.getGraphState().getSpreadY();
        return Math.sqrt(stiffness / ratio);
    }

    public Point3 computeForce(NodeData nodeData, EntityRecord record, AbstractOverheadPage result) {
        Point3 position = nodeData.getPosition();
        // the y distance is scaled by this ratio before measuring
        double ratio = this.weight / this.naturalLength;
        double dx = this.anchor.getX() - position.getX();
        double dy = (this.anchor.getY() - position.getY()) / ratio;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // Distances below this free length produce no force. A non-positive stiffness or free
        // length also leaves result unchanged.
        double freeLength = this.naturalLength - this.stiffness;
        if (!(this.stiffness <= 0.0D) && !(freeLength <= 0.0D)) {
            if (distance < freeLength) {
                return result;
            } else {
                // Example: anchor (10,0), position (0,0), naturalLength 4, stiffness 1 and weight
                // 4 give ratio 1, distance 10, free length 3 and magnitude 7, so the force is
                // (7,0).
                double magnitude = (distance - freeLength) / this.stiffness;
                double forceX = dx / distance * magnitude;
                double forceY = dy / distance * magnitude * ratio;
                result.setX(forceX);
                result.setY(forceY);
                result.setZ(0.0D);
                return result;
            }
        } else {
            return result;
        }
    }
}
