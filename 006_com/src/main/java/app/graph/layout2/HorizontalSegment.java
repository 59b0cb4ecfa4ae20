package app.graph.layout2;

/**
 * Horizontal segment at height y from x1 to x2.
 */
class HorizontalSegment {
    /**
     * vertical coord.
     */
    int y;
    /**
     * lower horizontal coord.
     */
    int x1;
    /**
     * upper horizontal coord.
     */
    int x2;

    /**
     * Creates a horizontal segment at location y between
     * x1 and x2.
     */
    HorizontalSegment(int y, int x1, int x2) {
        // The constructor does not check that x1 is at most x2.
        this.y = y;
        this.x1 = x1;
        this.x2 = x2;
    }

    public String toString() {
        return "y=" + y + " x1=" + x1 + " x2=" + x2;
    }
}
