// Stand-in for the installer runtime's com.install4j.runtime.util.DisplayTextArea (not the real product): only the members this project calls.
package com.install4j.runtime.util;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A read-only, wrapping text area that looks like a label.
 */
public class DisplayTextArea extends JTextArea {
    private static final long serialVersionUID = 1L;

    public DisplayTextArea() {
        setEditable(false);
        setFocusable(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(false);
        setBorder(null);
    }

    @Override
    public void updateUI() {
        super.updateUI();
        setFont(UIManager.getFont("Label.font"));
        setForeground(UIManager.getColor("Label.foreground"));
    }
}
