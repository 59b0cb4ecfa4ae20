/*
 * Orders edges by the positions indexOf reports in the given list, compared with
 * NumberUtil.compare; the list is held by reference.
 */
package layout.graph.route;

import app.linked.Edge;
import app.linked.EdgeList;
import graph.transform.NumberUtil;
import java.util.Comparator;

/**
 * Orders edges by their position in the given list.
 */
class IndexComparator implements Comparator {

    private EdgeList indices;

    IndexComparator(EdgeList indices) {
        this.indices = indices;
    }

    public int compare(Object a, Object b) {
        Edge e1 = (Edge) a;
        Edge e2 = (Edge) b;
        return NumberUtil.compare(indices.indexOf(e1), indices.indexOf(e2));
    }

}
