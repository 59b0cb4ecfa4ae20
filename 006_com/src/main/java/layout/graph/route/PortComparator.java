package layout.graph.route;

import app.layout.LocalizedStrings;
import java.util.Comparator;

/**
 * Orders labels by the placement bits of their flags:
 * 1 comes first, 2 comes last, any other value in between.
 */
class PortComparator implements Comparator {

    private static final int ORDER_FIRST = 0;
    private static final int ORDER_MIDDLE = 1;
    private static final int ORDER_LAST = 2;

    /**
     * Only the rank order matters. For example, flags 5 and 2 rank as middle and last, so 5 sorts
     * first; labels with equal ranks compare equal.
     */
    public int compare(Object a, Object b) {
        LocalizedStrings ls1 = (LocalizedStrings) a;
        LocalizedStrings ls2 = (LocalizedStrings) b;
        int ar = rankOf(ls1.getFlags() & 7);
        int br = rankOf(ls2.getFlags() & 7);
        if (ar < br) {
            return -1;
        }
        if (ar > br) {
            return 1;
        }
        return 0;
    }
    
    private int rankOf(int flag) {
        if (flag == 1) {
            return ORDER_FIRST;
        }
        if (flag == 2) {
            return ORDER_LAST;
        }
        return ORDER_MIDDLE;
    }

}
