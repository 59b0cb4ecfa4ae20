/*
 * Mouse motion listener that moves the list selection to the cell under the pointer, so the item a
 * click would choose stays highlighted.
 */
package app.swing.table;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JList;

class ListHoverListener extends MouseMotionAdapter {

    ListHoverListener(ImageOptionMenu editor, JList p) {
        this.owner = editor;
        this.list = p;
    }

    public void mouseMoved(MouseEvent event) {
        int index = list.locationToIndex(event.getPoint());
        list.setSelectedIndex(index);
    }

    private final ImageOptionMenu owner;
    private final JList list;
}
