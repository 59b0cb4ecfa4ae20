/*
 * Look-and-feel delegate for JIDE popups that keeps the basic popup setup and, for input popups
 * only, swaps in the Panel.background color so they blend with ordinary panels.
 */
package com.welneria.framework.gui;

import com.jidesoft.alert.InputPopup;
import com.jidesoft.plaf.UIDefaultsLookup;
import com.jidesoft.plaf.basic.BasicJidePopupUI;
import com.jidesoft.popup.JidePopup;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class CustomJidePopupUI extends BasicJidePopupUI {

    public static ComponentUI createUI(JComponent c) {
        return new CustomJidePopupUI((JidePopup)c);
    }

    public CustomJidePopupUI(JidePopup popup) {
        super(popup);
    }

    public CustomJidePopupUI() {
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();

        // Runs after the basic defaults are installed, so this color replaces whatever background
        // they set.
        if (_popup instanceof InputPopup) {
            _popup.setBackground(UIDefaultsLookup.getColor("Panel.background"));
        }
    }
}
