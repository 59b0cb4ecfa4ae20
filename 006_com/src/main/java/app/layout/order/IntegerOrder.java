/*
 * Compares two boxed Integer values by their primitive values through NumberUtil.compare, giving
 * ascending order when sorting.
 */
package app.layout.order;

import graph.transform.NumberUtil;

import java.util.Comparator;

class IntegerOrder implements Comparator {
    private final Solver owner;

    IntegerOrder(Solver owner) {
        this.owner = owner;
    }

    public int compare(Object first, Object second) {
        // Non-Integer arguments throw ClassCastException here.
        Integer firstValue = (Integer) first;
        Integer secondValue = (Integer) second;
        return NumberUtil.compare(firstValue.intValue(), secondValue.intValue());
    }
}
