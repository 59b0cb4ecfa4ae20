// Stand-in for the commercial JIDE class of this name (com.jidesoft.plaf), written only with the members this project calls.
package com.jidesoft.plaf;

import javax.swing.event.MouseInputListener;

/** Receives the mouse events of a table header UI and can drop its own listeners. */
public interface TableHeaderUIDelegate extends MouseInputListener {
    void uninstallAllListeners();
}
