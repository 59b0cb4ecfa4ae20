/*
 * Sorts nodes by bounds read from the parent TreeView's bounds array, indexed by node index, with
 * a special case for group nodes.
 */
package app.graph.layout2;

import app.linked.Node3;
import graph.transform.NumberUtil;
import graph.transform.SortKey;

import java.awt.Rectangle;
import java.util.Comparator;

/**
 * Orders nodes by the vertical position of their bounds.
 */
final class NodeOrderComparator implements SortKey, Comparator {
    private final TreeView _parent;
    
    NodeOrderComparator(TreeView parent) {
        _parent = parent;
    }

    public int compare(Object o1, Object o2) {
        final Node3 n1 = (Node3)o1;
        final Rectangle b1 = TreeView.getBoundsArray(_parent)[n1.getIndex()];
        final Node3 n2 = (Node3)o2;
        final Rectangle b2 = TreeView.getBoundsArray(_parent)[n2.getIndex()];
 
        // When exactly one of the two is a group and their x ranges overlap (touching counts), the
        // group sorts first unless the other node lies wholly above its top. E.g. group y 0..100
        // and node y 10..20 put the group first.
        boolean isGroup1 = TreeView.isGroupNode(_parent, n1);
        //one group node and one other node
        if (isGroup1 != TreeView.isGroupNode(_parent, n2)) {
            //horizontally overlapping: sort before <=> after
            if (b1.x <= b2.x + b2.width &&
                b1.x + b1.width >= b2.x) {
                if (isGroup1) {
                    return b2.y + b2.height < b1.y ? 1 : -1;
                } else {
                    return b1.y + b1.height < b2.y ? -1 : 1;
                 }
            }
        }

        //default: compare the vertical centers
        int res = NumberUtil.compare(
                b1.y + b1.height * 0.5,
                b2.y + b2.height * 0.5);

        // Equal vertical centers fall back to descending node index, e.g. indices 3 and 5 order 5
        // before 3.
        if (res == 0) {
            res = NumberUtil.compare((n2).getIndex(), (n1).getIndex());
        }

        return res;
        
    }
}
