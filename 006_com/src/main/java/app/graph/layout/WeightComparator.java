/*
 * Compares objects by the double each holds in the owner's weights map, so orderChildren sorts
 * out-edges by ascending weight.
 */
package app.graph.layout;

import java.util.Comparator;

class WeightComparator implements Comparator {

    private final RadialLayout owner;

    WeightComparator(RadialLayout owner) {
        this.owner = owner;
    }

    public int compare(Object o1, Object o2) {
        double w1 = owner.weights.getDouble(o1);
        double w2 = owner.weights.getDouble(o2);
        return w1 > w2 ? 1 : w1 < w2 ? -1 : 0;
    }
}
