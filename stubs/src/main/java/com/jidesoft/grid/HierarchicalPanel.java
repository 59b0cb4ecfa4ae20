// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.awt.BorderLayout;
import java.awt.Component;
import javax.swing.BorderFactory;
import javax.swing.JPanel;

/** Holder of a child component of a {@link HierarchicalTable}, with a small border around it. */
public class HierarchicalPanel extends JPanel {
    public HierarchicalPanel(Component child) {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        add(child, BorderLayout.CENTER);
    }
}
