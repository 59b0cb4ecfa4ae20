/*
 * Before the combo's tree popup opens, selects, scrolls to and expands the currently chosen path
 * in the popup tree. The other popup events are ignored.
 */
package com.zendeno.frontend.classbrowser;

import com.jidesoft.combobox.TreeChooserPanel;

import javax.swing.JTree;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.TreePath;

class ComboPopupListener implements PopupMenuListener {

    final MethodComboBox combo;

    ComboPopupListener(MethodComboBox combo) {
        this.combo = combo;
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        TreePath selectedPath = (TreePath)combo.getSelectedItem();
        if (selectedPath != null) {
            // The cast relies on MethodComboBox's popup being the TreeChooserPanel built in
            // createTreeChooserPanel. With no selection, the tree is left as it was.
            JTree tree = ((TreeChooserPanel)combo.getPopupPanel()).getTree();
            tree.setSelectionPath(selectedPath);
            tree.scrollPathToVisible(selectedPath);
            tree.expandPath(selectedPath);
        }
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }

}
