/*
 * Copies the selected tree node's label, quoted and followed by the dialog title, to the system
 * clipboard.
 */
package com.welneria.framework.gui.tree2;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.tree.TreePath;

class CopyPathAction implements ActionListener {
    final TreeBrowserPanel owner;
    
    CopyPathAction(TreeBrowserPanel owner) {
        this.owner = owner;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        TreePath path = owner.tree.getSelectionPath();
        // With no selection nothing is copied.
        if (path != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("\"");
            // For node Foo in a dialog titled Widget, the clipboard text becomes "Foo" Widget.
            builder.append(path.getLastPathComponent());
            builder.append("\" ");
            builder.append(owner.getDialogTitle());
            
            StringSelection sel = new StringSelection(builder.toString());
            // The selection is passed as its own clipboard owner.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
        }
    }
}
