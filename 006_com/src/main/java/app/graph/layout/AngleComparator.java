package app.graph.layout;

import app.linked.Node3;

import java.util.Comparator;

/**
 * Comparator that orders nodes by the polar angle of their center
 * around the origin, computed with atan2.
 */
class AngleComparator implements Comparator {

    private final RadialLayout2 layout;

    AngleComparator(RadialLayout2 layout) {
        this.layout = layout;
    }

    public int compare(Object o1, Object o2) {
        Node3 n1 = (Node3) o1;
        Node3 n2 = (Node3) o2;
        // atan2 returns values in (-π, π], so the order starts near the negative x-axis and rises
        // by angle. A node at the origin gets 0.
        double a1 = Math.atan2(layout.graph.getCenterY(n1),
                layout.graph.getCenterX(n1));
        double a2 = Math.atan2(layout.graph.getCenterY(n2),
                layout.graph.getCenterX(n2));
        if (a1 < a2) {
            return -1;
        } else if (a1 > a2) {
            return 1;
        } else {
            return 0;
        }
    }

}
