/*
 * Leaf tree node holding one array element's index and value, exposing both as properties and
 * reporting a fixed type name.
 */
package com.zendeno.frontend.heapwalker2;

import java.util.Map;

import com.welneria.framework.gui.tree.LayoutNode;
import com.zendeno.frontend.calltree.FilterNode;

/** A tree node for one element of a primitive array */
public class PrimitiveArrayEntry extends LayoutNode implements FilterNode {

    private int index;
    private Object value;

    public PrimitiveArrayEntry(int index, Object value) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public void fillProperties(Map<String, String> data) {
        // Both properties are stored as strings; for example, index 3 with value 42 gives index
        // "3" and value "42".
        data.put("index", String.valueOf(index));
        data.put("value", value.toString());
    }

    @Override
    public String getTypeName() {
        return "primitiveArrayData";
    }

    @Override
    public boolean isExpandable() {
        return false;
    }
}
