/*
 * Holds the event items that a list calculation collected, together with the boolean flag that
 * calculation computed for them.
 */
package com.zendeno.frontend.eventcalc;

import java.util.List;

import org.openjdk.jmc.common.item.IItem;

public class CalculationResult {
    private final List<IItem> items;
    private final boolean complete;

    public CalculationResult(List<IItem> items, boolean complete) {
        this.items = items;
        this.complete = complete;
    }

    public List<IItem> getItems() {
        return items;
    }

    public boolean isComplete() {
        return complete;
    }
}
