/*
 * Models a call-tree node that carries only a display name, an icon, a description and optional
 * string attributes instead of measured values. The name alone decides whether two nodes match in
 * tree comparisons.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.heap2.CallTreeNode2;

import java.util.Map;

import javax.swing.Icon;

public class LabeledItem extends CallTreeNode2 {
    private String name;
    private Icon icon;
    private String description;
    private Map<String, String> attributes;

    public LabeledItem(String name, Icon icon, String description, Map<String, String> attributes) {
        // No numeric values are passed to the base CallTreeNode2; a labeled item is matched by its name
        // only.
        super(0, (short)0);

        this.name = name;
        this.icon = icon;
        this.description = description;
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    public Icon getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean sameKeyAndLine(CallTreeNode2 node) {
        // Two labeled items with equal names match regardless of icon, description or attributes;
        // a node of any other type, or null, never matches.
        return node instanceof LabeledItem && ((LabeledItem)node).name.equals(name);
    }

    @Override
    public boolean isSiblingOf(CallTreeNode2 node) {
        return this.sameKeyAndLine(node);
    }

    public String getDescription() {
        return description;
    }

    /**
     * Copies the attributes into the caller's map, replacing values under equal keys; adds nothing
     * when no attributes were given.
     */
    public void putAttributes(Map<String, String> map) {
        if (attributes != null) {
            map.putAll(attributes);
        }
    }
}
