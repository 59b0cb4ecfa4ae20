// Stand-in for the commercial JIDE class of this name (com.jidesoft.plaf.basic), written only with the members this project calls.
package com.jidesoft.plaf.basic;

import com.jidesoft.combobox.ExComboBox;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/** Passes focus events to the UI's own listener and repaints the {@link ExComboBox}. */
public class ExComboBoxFocusListener implements FocusListener {
    private final ExComboBox comboBox;
    private final FocusListener delegate;

    public ExComboBoxFocusListener(ExComboBox comboBox, FocusListener delegate) {
        this.comboBox = comboBox;
        this.delegate = delegate;
    }

    @Override
    public void focusGained(FocusEvent e) {
        if (delegate != null) {
            delegate.focusGained(e);
        }
        if (comboBox != null) {
            comboBox.repaint();
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
        if (delegate != null) {
            delegate.focusLost(e);
        }
        if (comboBox != null) {
            comboBox.repaint();
        }
    }
}
