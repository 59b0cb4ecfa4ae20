// Stand-in for the IDE's transparent panel, which only the IntelliJ IDEA host supplies.
package com.intellij.ui.components.panels;

import javax.swing.JPanel;

public class NonOpaquePanel extends JPanel {
    public NonOpaquePanel() {
        setOpaque(false);
    }
}
