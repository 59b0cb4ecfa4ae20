package app.curve.segment;

import app.linked.DataProvider;
import java.util.Comparator;

final class RankComparator2 implements Comparator {

    private DataProvider order;

    // Creates a RankComparator2 over the supplied order provider.
    RankComparator2(DataProvider order) {
        this.order = order;
    }

    // Compares two objects by their stored rank, highest first.
    public int compare(Object obj1, Object obj2) {
        // Both objects are ranked by the provider's getOrder; equal ranks return 0, so a stable
        // sort keeps input order.
        int rank1 = order.getOrder(obj1);
        int rank2 = order.getOrder(obj2);
        if ((rank1 > rank2)) {
            return -1;
        } else if ((rank1 < rank2)) {
            return 1;
        }
        return 0;
    }
}
