/*
 * Mouse listener on the option list that reports the clicked item as the menu's selection.
 */
package app.swing.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;

class ListClickListener extends MouseAdapter {

    ListClickListener(ImageOptionMenu editor, JList list) {
        this.owner = editor;
        this.list = list;
    }

    public void mouseClicked(MouseEvent event) {
        int index = list.locationToIndex(event.getPoint());
        // The list was built from this same items array, so a list index picks the matching item.
        Object value = ImageOptionMenu.itemsOf(owner)[index];
        // Clearing the flag first keeps the hide that follows from counting as a cancel.
        ImageOptionMenu.setClosing(owner, false);
        owner.fireSelected(value);
    }

    private final ImageOptionMenu owner;
    private final JList list;
}
