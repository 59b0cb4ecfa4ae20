package app.layout.hierarchic;

import app.layout.PortConstraint;

import java.util.Comparator;

/**
 * Orders port constraints by the type bits of their flags.
 */
class EdgeTypeComparator implements Comparator {
    private static final int FIRST = 0;
    private static final int MIDDLE = 1;
    private static final int LAST = 2;

    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(Object o1, Object o2) {
        PortConstraint pc1 = (PortConstraint) o1;
        PortConstraint pc2 = (PortConstraint) o2;
        // Only the low three bits of the flags take part in the order. Constraints of equal type
        // compare as 0, so their relative order rests on the sort used.
        int e1 = orderOf(pc1.getFlags() & 7);
        int e2 = orderOf(pc2.getFlags() & 7);

        if (e1 < e2) {
            return -1;
        } else if (e1 > e2) {
            return 1;
        } else {
            return 0;
        }
    }

    // Type 1 sorts first, type 2 last, every other type in between
    private int orderOf(int aFlag) {
        if (aFlag == 1) {
            return FIRST;
        } else if (aFlag == 2) {
            return LAST;
        }

        return MIDDLE;
    }
}
