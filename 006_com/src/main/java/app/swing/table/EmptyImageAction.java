/*
 * Menu action that reports an empty image, with no image and no URL, as the selection.
 */
package app.swing.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class EmptyImageAction extends AbstractAction {

    EmptyImageAction(ImageOptionMenu editor, String name) {
        super(name);
        this.owner = editor;
    }

    public void actionPerformed(ActionEvent e) {
        // The closing flag is cleared first so that hiding the popup afterwards does not also
        // report a cancel.
        ImageOptionMenu.setClosing(this.owner, false);
        this.owner.fireSelected(new ImageItem(null, null));
    }

    private final ImageOptionMenu owner;
}
