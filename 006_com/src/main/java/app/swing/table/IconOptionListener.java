/*
 * Button listener that, on each press, asks the IconOptionItem to open its image popup for the
 * host context captured at construction.
 */
package app.swing.table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class IconOptionListener implements ActionListener {
    private final IconOptionItem owner;
    private final OptionHost context;

    IconOptionListener(IconOptionItem owner, OptionHost context) {
        this.owner = owner;
        this.context = context;
    }

    public void actionPerformed(ActionEvent ev) {
        IconOptionItem.showPopupFor(owner, context);
    }
}
