// Stand-in for the commercial JIDE class of this name (com.jidesoft.alert), written only with the members this project calls.
package com.jidesoft.alert;

import com.jidesoft.popup.JidePopup;

/** A popup that takes keyboard input (it may receive the focus). */
public class InputPopup extends JidePopup {
    public InputPopup() {
        super();
        setFocusable(true);
    }
}
