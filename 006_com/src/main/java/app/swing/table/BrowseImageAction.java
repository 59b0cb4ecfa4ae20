/*
 * Menu action that opens the owning menu's file chooser for its popup, so a chosen file is
 * reported as a selection.
 */
package app.swing.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class BrowseImageAction extends AbstractAction {

    BrowseImageAction(ImageOptionMenu editor, String name) {
        super(name);
        this.owner = editor;
    }

    public void actionPerformed(ActionEvent event) {
        owner.openFileChooser(ImageOptionMenu.menuOf(owner));
    }

    private final ImageOptionMenu owner;
}
