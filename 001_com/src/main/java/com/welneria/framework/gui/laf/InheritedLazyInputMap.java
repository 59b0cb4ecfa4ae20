package com.welneria.framework.gui.laf;

import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

/**
 * Similar to UIDefaults.LazyInputMap but also copies the bindings of a parent InputMap.
 */
public class InheritedLazyInputMap extends UIDefaults.LazyInputMap {
    /**
     * Looked up once, at construction. If nothing is registered under the key, it is null and no
     * bindings are inherited.
     */
    private InputMap parentInputMap;

    /**
     * Constructs a LazyInputMap that will contain the specified bindings.
     *
     * @param key the key of parent input map.
     * @param bindings an array of key/value pairs. The even numbered index
     *                 elements represent the keys, and the odd numbered
     *                 indexes the value.
     */
    public InheritedLazyInputMap(String key, Object[] bindings) {
        super(bindings);

        parentInputMap = (InputMap) UIManager.get(key);
    }

    /**
     * Constructs an InputMap based on the associated bindings and adds
     * the bindings of the parent input map.
     */
    @Override
    public Object createValue(UIDefaults table) {
        InputMap inputMap = (InputMap) super.createValue(table);

        if (parentInputMap != null) {
            // Parent bindings are put after the map's own bindings. For a key stroke bound in
            // both, the parent's action key therefore wins.
            for (KeyStroke keyStroke : parentInputMap.keys()) {
                Object actionKey = parentInputMap.get(keyStroke);
                inputMap.put(keyStroke, actionKey);
            }
        }

        return inputMap;
    }
}
