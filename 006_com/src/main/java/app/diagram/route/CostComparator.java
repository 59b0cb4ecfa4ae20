package app.diagram.route;

import app.linked.Node3;

import java.util.Comparator;

// a comparator for the costs
class CostComparator implements Comparator {
    private final GreedyLabeler owner;

    /* non public */
    CostComparator(GreedyLabeler outer) {
        this.owner = outer;
    }

    /**
     * Specify comparison by cost.
     * @param o1 the first object for which the cost should be computed.
     * @param o2 the second object for which the cost should be computed.
     * @return an integer result specifying the comparison result.
     */
    public int compare(Object o1, Object o2) {
        Node3 n1 = (Node3) o1;
        Node3 n2 = (Node3) o2;

        double c1 = GreedyLabeler.getCosts(owner).getDouble(n1);
        double c2 = GreedyLabeler.getCosts(owner).getDouble(n2);

        // Descending order: a cost of 4.0 sorts before 2.5. Equal costs compare as 0.
        if (c1 > c2) return -1;

        if (c1 < c2) return 1;

        return 0;
    }
}
