/*
 * Menu action for choosing no color: clears the owner's visible flag, then sends null to
 * selectColor, which skips the recent palette.
 */
package app.swing.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NoColorAction extends AbstractAction {
    private final ColorOptionMenu owner;

    NoColorAction(ColorOptionMenu owner, String label) {
        super(label);
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent ev) {
        ColorOptionMenu.setPopupVisible(owner, false);
        owner.selectColor((Object) null);
    }
}
