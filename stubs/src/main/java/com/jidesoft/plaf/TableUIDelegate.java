// Stand-in for the commercial JIDE class of this name (com.jidesoft.plaf), written only with the members this project calls.
package com.jidesoft.plaf;

import java.awt.Graphics;
import javax.swing.JComponent;

/** Does the painting for a table UI. */
public interface TableUIDelegate {
    void paint(Graphics g, JComponent c);
}
