package com.zendeno.frontend.valueeditor.editor;

import com.welneria.framework.gui.undo.UndoTextField;
import com.jidesoft.combobox.ProcessKeyBinding;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class OpaqueTextField extends UndoTextField implements ProcessKeyBinding {
    public OpaqueTextField() {
        setOpaque(false);
        putClientProperty("Synthetica.opaque", false);
    }

    public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
        // A hidden field, or one not yet laid out, returns false and leaves the binding
        // unconsumed.
        return isVisible() && getSize().width > 0 && super.processKeyBinding(ks, e, condition, pressed);
    }
}
