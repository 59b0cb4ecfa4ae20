package app.diagram.route;

import app.linked.Node3;

import java.util.Comparator;

// A simple comparator for defining the order of the nodes in the conflict graph
class ConflictOrder implements Comparator {
    // the label operations, indexed by node group
    RouteOperation[] labels;
    private final GreedyLabeler owner;

    /* non public */
    ConflictOrder(GreedyLabeler outer, RouteOperation[] a) {
        this.owner = outer;
        labels = a;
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

        // Requires that the labels array is indexed the same way as nodeGroup.
        boolean b1 = labels[owner.nodeGroup.getInt(n1)].isDone();
        boolean b2 = labels[owner.nodeGroup.getInt(n2)].isDone();
        if ((b1) && (b2)) return 0;

        // Candidates of operations already done sort first. Among the rest, the higher cost sorts
        // first.
        if (b1) return -1; // "smaller" for already labeled nodes

        if (b2) return 1;
        // Example: a cost of 3 sorts before a cost of 1.
        if (GreedyLabeler.getCosts(owner).getDouble(n1) < GreedyLabeler.getCosts(owner).getDouble(n2)) return 1;

        if (GreedyLabeler.getCosts(owner).getDouble(n2) < GreedyLabeler.getCosts(owner).getDouble(n1)) return -1;

        return 0;
    }

    /**
     * Test whether this is equal with the object specified by obj.
     * @param obj the second object to compare with - must be of
     * type ConflictOrder.
     * @return true the object equals with this object, FALSE otherwise.
     */
    public boolean equals(Object obj) {
        // Equality is by identity of the labels array, which matches hashCode.
        return (this == obj) || (obj instanceof ConflictOrder) && labels == ((ConflictOrder) obj).labels;
    }
    /**
     * Generate the hash code for the labels of this ConflictOrder object.
     * @return the hash code of this object.
     */
    public int hashCode() {
        // An array's hashCode is identity-based, consistent with the == test in equals.
        return (labels != null) ? labels.hashCode() : 0;
    }
}
