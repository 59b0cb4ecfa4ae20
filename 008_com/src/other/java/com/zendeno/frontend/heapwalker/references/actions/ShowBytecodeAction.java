/*
 * Opens the call-tree data attached to a node in a new window. It uses the main window and tree
 * options of the session behind the selection panel.
 */
package com.zendeno.frontend.heapwalker.references.actions;

import com.zendeno.core.model.CallNodeData;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.heapwalker.selection.AbstractSelectionPanel;
import com.zendeno.frontend.references.ObjectViewContainer;
import com.welneria.framework.gui.BaseAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class ShowBytecodeAction extends BaseAction
{
    private AbstractSelectionPanel view;
    private ObjectViewContainer node;

    public ShowBytecodeAction(AbstractSelectionPanel view, ObjectViewContainer node)
    {
        this.view = view;
        this.node = node;
        putValue(Action.NAME, "Show Bytecode");
        putValue(Action.SMALL_ICON, GuiHelper.loadIcon("bytecode_16.png"));
        // Starts disabled; nothing in this class enables it, so enabling is left to whoever holds
        // it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        CallNodeData nodeData = node.getNodeData();
        // A node without data makes the action do nothing.
        if (nodeData != null)
        {
            MainWindow mainWindow = view.getHost().getSession().getMainWindow();
            FrontendApplication.getInstance().openEntryInNewWindow
                    (mainWindow, nodeData, null, mainWindow.getTreeOptions());
        }
    }
}
