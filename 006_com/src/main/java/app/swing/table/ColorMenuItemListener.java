/*
 * Handles a palette click by taking the palette model's selected color and passing it to the
 * owner's selectColor.
 */
package app.swing.table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ColorMenuItemListener implements ActionListener {
    private final ColorOptionMenu owner;

    ColorMenuItemListener(ColorOptionMenu owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent ev) {
        ColorComboBoxModel m = ((PaletteMenuItem) ev.getSource()).getPalette();

        // Cleared first so that the popup listener does not also report a close.
        ColorOptionMenu.setPopupVisible(owner, false);
        owner.selectColor(m.getSelectedItem());
    }
}
