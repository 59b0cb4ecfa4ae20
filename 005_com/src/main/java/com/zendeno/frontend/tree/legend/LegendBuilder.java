package com.zendeno.frontend.tree.legend;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of a tree legend: a category title and its entries in the order they were added.
 */
public class LegendBuilder {

    private final String category;
    private final List<LegendEntry> entries = new ArrayList<>();

    public LegendBuilder(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public LegendBuilder add(LegendEntry entry) {
        entry.setSortIndex(entries.size());
        entries.add(entry);
        return this;
    }

    public LegendBuilder addEntry(LegendEntry entry) {
        return add(entry);
    }

    public List<LegendEntry> getEntries() {
        return entries;
    }

    public List<LegendEntry> entries() {
        return entries;
    }

    @Override
    public String toString() {
        return "LegendBuilder{category=" + category + ", entries=" + entries + "}";
    }
}
