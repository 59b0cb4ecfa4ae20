/*
 * Toolbar action with a keyboard shortcut that tells the object-set tree view to load toString
 * values. The constructor sets the localized name and tooltip, the icon and the accelerator.
 * Performing the action delegates entirely to the tree view.
 */
package com.zendeno.frontend.instanceactions;

import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.tree.ObjectSetTreeView;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class ToStringAction extends ToolbarAction
{
    /**
     * Typed as Object since putValue accepts any value.
     */
    private static final Object icon = DialogUtil.getIcon("tostring_16.png");
    /**
     * T combined with ShortcutMenu.menuShortcutMask and Alt; the masks are OR-ed, so both
     * modifiers must be held together.
     */
    private static final KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_T,
            ShortcutMenu.menuShortcutMask | InputEvent.ALT_DOWN_MASK);
    private ObjectSetTreeView treeView;

    public ToStringAction(ObjectSetTreeView treeView)
    {
        this.treeView = treeView;

        setName4(HeapWalkerMessages.getString("show.to.string.action"));
        putValue(SHORT_DESCRIPTION, HeapWalkerMessages.getString("show.to.string.description"));
        putValue(SMALL_ICON, icon);
        // The accelerator lets the action fire from the keyboard as well as from the toolbar
        // button.
        putValue(ACCELERATOR_KEY, accelerator);
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        treeView.loadToStringValues();
    }
}
