package app.layout3;

/**
 * A bend point of an edge path, in graph coordinates. A bend can be selected on its own, apart
 * from its edge.
 */
public class Bend {
    private double x;
    private double y;
    private boolean selected;

    public Bend(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void moveBy(double dx, double dy) {
        x += dx;
        y += dy;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * @return whether the bend lies inside the box (edges included)
     */
    public boolean isInBox(double bx, double by, double w, double h) {
        return x >= bx && x <= bx + w && y >= by && y <= by + h;
    }
}
