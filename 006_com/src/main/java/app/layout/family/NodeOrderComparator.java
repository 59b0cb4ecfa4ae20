/*
 * Compares two nodes by an int from the primary data provider and uses an int from the secondary
 * provider only on a tie. FamilyTreeArranger builds it over its per-family count store and the
 * layouter's node types.
 */
package app.layout.family;

import app.linked.DataProvider;
import graph.transform.NumberUtil;

import java.util.Comparator;

class NodeOrderComparator implements Comparator {
    private final FamilyTreeArranger owner;
    private DataProvider primaryKey;
    private DataProvider secondaryKey;

    NodeOrderComparator(FamilyTreeArranger owner, DataProvider payload, DataProvider typeInfo) {
        this.owner = owner;
        this.primaryKey = payload;
        this.secondaryKey = typeInfo;
    }

    public int compare(Object a, Object b) {
        int primary = NumberUtil.compare(this.primaryKey.getInt(a), this.primaryKey.getInt(b));
        if (primary != 0) {
            return primary;
        }
        return NumberUtil.compare(this.secondaryKey.getInt(a), this.secondaryKey.getInt(b));
    }
}
