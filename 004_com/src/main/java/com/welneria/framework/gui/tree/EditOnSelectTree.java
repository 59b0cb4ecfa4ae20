/*
 * A BaseTree that renders with HintTreeCellEditor and, while TreeEditSupport is active for its
 * root pane, follows each selection change by resetting the support, opening an edit on the newly
 * selected row and reattaching the support. The edit keystroke opens an edit on the selected row
 * unless that row is already in edit; every key then goes on to BaseTree's handling.
 */
package com.welneria.framework.gui.tree;

import com.welneria.framework.gui.TreeEditSupport;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

public class EditOnSelectTree extends BaseTree {
    public EditOnSelectTree(TreeOwner owner) {
        super(owner);
        owner.setTree(this);
        // A row height of zero makes JTree size each row from the renderer's preferred height.
        setRowHeight(0);
        setInvokesStopCellEditing(true);
        
        // while edit support is active, start editing the newly selected row
        addTreeSelectionListener(e -> {
            if (TreeEditSupport.isActive(getRootPane())) {
                TreeEditSupport.reset();
                TreePath path = getSelectionPath();
                if (path != null) {
                    startEditingAtPath(path);
                    TreeEditSupport.attach(EditOnSelectTree.this);
                }
            }
        });
    }

    @Override
    protected TreeItemRenderer createRenderer() {
        return new HintTreeCellEditor(this);
    }

    @Override
    protected void onKeyPressed(KeyEvent e) {
        TreePath selectionPath = getSelectionPath();
        KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(e);
        if (keyStroke.equals(TreeEditSupport.EDIT_KEYSTROKE)) {
            // Skips reopening when the selected row is already the one in edit, which would
            // rebuild that editor.
            if (!isEditing() || !getEditingPath().equals(selectionPath)) {
                startEditingAtPath(selectionPath);
            }
        }
        
        super.onKeyPressed(e);
    }
}
