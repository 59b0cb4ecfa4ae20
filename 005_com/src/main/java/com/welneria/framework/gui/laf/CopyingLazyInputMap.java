package com.welneria.framework.gui.laf;

import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

// Lazy input map that also copies the bindings of an input map already registered in UIManager
public class CopyingLazyInputMap
extends UIDefaults.LazyInputMap
{
    private InputMap sourceMap;

    public CopyingLazyInputMap(String sourceMapKey, Object[] bindings) {
        super(bindings);
        // Looked up once at construction, so the source map must already be registered in
        // UIManager.
        sourceMap = (InputMap) UIManager.get(sourceMapKey);
    }

    @Override
    public Object createValue(UIDefaults table) {
        InputMap inputMap = (InputMap) super.createValue(table);
        if (sourceMap != null) {
            for (KeyStroke kstroke : sourceMap.keys()) {
                // Copied after this map's own bindings, so the source binding wins when both
                // define the same keystroke.
                inputMap.put(kstroke, sourceMap.get(kstroke));
            }
        }
        return inputMap;
      }
}
