package com.zendeno.frontend.tree.legend;

import javax.swing.Icon;

/**
 * One row of a tree legend: the value that the legend shows in its value column (an icon, a node
 * that renders like a tree node, or a text label), with a name and a description. The value is also
 * the object that highlighting compares with the objects selected in the tree.
 */
public class LegendEntry {

    private final Object value;
    private final String name;
    private final String description;
    private String label;
    private int sortIndex;

    private LegendEntry(Object value, String name, String description) {
        this.value = value;
        this.name = name;
        this.description = description;
    }

    public static LegendEntry create(Object value, String name, String description) {
        return new LegendEntry(value, name, description);
    }

    public static LegendEntry forIcon(Icon icon, String name, String description) {
        return create(icon, name, description);
    }

    /**
     * A text entry: the label is shown in place of the name and is the entry's value.
     */
    public static LegendEntry of(String label, String name, String description) {
        LegendEntry entry = create(label, name, description);
        entry.label = label;
        return entry;
    }

    public static LegendEntry createText(String label, String name, String description) {
        return of(label, name, description);
    }

    public Object getValue() {
        return value;
    }

    public Object getRepresentedObject() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The position of the entry in its LegendBuilder; the legend dialog sorts by it within a group.
     */
    public int getSortIndex() {
        return sortIndex;
    }

    void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    @Override
    public String toString() {
        return "LegendEntry{name=" + name + ", value=" + value + "}";
    }
}
