/*
 * Formatted text field painted without a background, with the Synthetica look and feel flagged the
 * same way. It handles key bindings only while it is visible and has nonzero width.
 */
package com.zendeno.frontend.valueeditor.editor;

import com.jidesoft.combobox.ProcessKeyBinding;

import java.awt.event.KeyEvent;

import javax.swing.JFormattedTextField;
import javax.swing.KeyStroke;

public class OpaqueFormattedTextField extends JFormattedTextField implements ProcessKeyBinding {
    public OpaqueFormattedTextField() {
        setOpaque(false);
        putClientProperty("Synthetica.opaque", false);
    }

    public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
        return isVisible() && getSize().width > 0 && super.processKeyBinding(ks, e, condition, pressed);
    }
}
