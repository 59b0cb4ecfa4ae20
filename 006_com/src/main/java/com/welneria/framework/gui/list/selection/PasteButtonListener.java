/*
 * Clicking the paste button asks the owning file list view to add the file paths held on the
 * system clipboard.
 */
package com.welneria.framework.gui.list.selection;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PasteButtonListener implements ActionListener {

    final FileListView owner;

    PasteButtonListener(FileListView owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.pasteFromClipboard();
    }
}
