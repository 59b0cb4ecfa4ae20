/*
 * Builds an input map lazily from key bindings, then copies in the key bindings of another input
 * map that is looked up in the UIManager by key.
 */
package com.welneria.framework.gui.laf;

import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

public class UiManagerInputMap extends UIDefaults.LazyInputMap {

    private InputMap parentMap;

    public UiManagerInputMap(String parentMapKey, Object[] bindings) {
        super(bindings);

        // The parent map is read from the UIManager when this object is constructed, not when
        // createValue runs. A missing key leaves it null, and then no bindings are merged.
        parentMap = (InputMap) UIManager.get(parentMapKey);
    }

    @Override
    public Object createValue(UIDefaults table) {
        InputMap map = (InputMap) super.createValue(table);

        if (parentMap != null) {
            // Only the parent's own bindings (keys(), not allKeys()) are copied. Where a keystroke
            // appears in both maps, the parent's action replaces this map's.
            for (KeyStroke key : parentMap.keys()) {
                map.put(key, parentMap.get(key));
            }
        }

        return map;
    }
}
