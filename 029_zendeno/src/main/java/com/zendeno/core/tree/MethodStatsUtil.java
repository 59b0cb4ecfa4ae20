package com.zendeno.core.tree;

import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.util.TreeVisitor;

import java.util.Iterator;

/**
 * Per-node call and time figures of a call tree: subtree sums, self values and self counts.
 */
public class MethodStatsUtil {

    private MethodStatsUtil() {
    }

    /**
     * Tells which children count with their own (uncorrected) value when self values are
     * computed; null treats every child alike.
     */
    public interface StatsMode {
        boolean isPercentageRoot(CallTreeNode2 node);
    }

    /**
     * Number of calls and total value added up over the whole subtree, the node included.
     */
    public static class MethodStatsPair {
        private long totalValue;
        private long numCalls;

        public long getTotalValue() {
            return totalValue;
        }

        public long getNumCalls() {
            return numCalls;
        }
    }

    public static MethodStatsPair getMethodStats(CallTreeNode2 node) {
        final MethodStatsPair result = new MethodStatsPair();
        node.visit(new TreeVisitor() {
            @Override
            public boolean preVisit(Object o) {
                CallTreeNode2 current = (CallTreeNode2) o;
                result.numCalls += current.getCount();
                result.totalValue += current.getValue();
                return true;
            }
        });
        return result;
    }

    /**
     * With exclusive set, the node's value minus its children's values; otherwise the node's value.
     */
    public static long getSelfValue(CallTreeNode2 node, boolean exclusive, StatsMode mode) {
        if (!exclusive) {
            return node.getValue();
        }
        long value = node.getValue();
        for (Iterator<? extends CallTreeNode2> it = node.childIterator(); it.hasNext(); ) {
            CallTreeNode2 child = it.next();
            value -= mode != null && mode.isPercentageRoot(child) ? child.getValueCopy() : child.getValue();
        }
        return value;
    }

    /**
     * With exclusive set, the node's count minus its children's counts; otherwise the node's count.
     */
    public static long getSelfCount(CallTreeNode2 node, boolean exclusive) {
        if (!exclusive) {
            return node.getCount();
        }
        long count = node.getCount();
        for (Iterator<? extends CallTreeNode2> it = node.childIterator(); it.hasNext(); ) {
            count -= it.next().getCount();
        }
        return count;
    }

    /**
     * Raises every node's value and count to at least the sums of its children, bottom up, so
     * no self value or self count is negative after merging or filtering changed the child sets.
     */
    public static void normalize(CallTreeNode2 root) {
        root.visit(new TreeVisitor() {
            @Override
            public void postVisit(Object o) {
                CallTreeNode2 node = (CallTreeNode2) o;
                if (node.getChildCount() > 0) {
                    long childValues = node.sumChildValues();
                    int childCounts = node.sumChildCounts();
                    if (node.getValue() < childValues) {
                        node.setValue(childValues);
                    }
                    if (node.getCount() < childCounts) {
                        node.setCount(childCounts);
                    }
                }
            }
        });
    }
}
