// Stand-in for the commercial JIDE class of this name (com.jidesoft.combobox), written only with the members this project calls.
package com.jidesoft.combobox;

import javax.swing.JButton;

/** A popup panel that has a default button (pressed by Enter). */
public interface DefaultButtonProvider {
    JButton getDefaultButton();
}
