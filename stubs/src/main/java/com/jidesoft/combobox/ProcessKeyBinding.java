// Stand-in for the commercial JIDE class of this name (com.jidesoft.combobox), written only with the members this project calls.
package com.jidesoft.combobox;

import java.awt.event.KeyEvent;
import javax.swing.KeyStroke;

/** A component inside a combo box popup whose key bindings the popup may run directly. */
public interface ProcessKeyBinding {
    boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed);
}
