/*
 * Tree node holding one array element's position and value, which it can write into a settings map
 * under a fixed key while reporting settings as disabled.
 */
package com.zendeno.frontend.heapwalker.references3;

import javax.swing.tree.DefaultMutableTreeNode;
import com.zendeno.frontend.tree.SettingsProvider;

import java.util.Map;

public class ArrayItemNode extends DefaultMutableTreeNode implements SettingsProvider {

    private int index;
    private Object value;

    public ArrayItemNode(int index, Object value) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Both are stored as strings; a null value fails here on toString.
     */
    @Override
    public void loadSettings(Map map) {
        map.put("index", String.valueOf(index));
        map.put("value", value.toString());
    }

    @Override
    public String getSettingsKey() {
        return "primitiveArrayData";
    }

    @Override
    public boolean isSettingsEnabled() {
        return false;
    }
}
