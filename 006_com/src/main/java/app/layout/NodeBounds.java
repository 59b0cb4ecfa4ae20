package app.layout;

/**
 * The box of a node as layout algorithms see it: its upper left corner and its size.
 */
public interface NodeBounds {

    double getX();

    double getY();

    double getWidth();

    double getHeight();

    /**
     * Moves the box so that its upper left corner lies at x,y.
     */
    void setLocation(double x, double y);

    void setSize(double width, double height);
}
