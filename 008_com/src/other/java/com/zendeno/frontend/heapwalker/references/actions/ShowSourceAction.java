/*
 * Opens the call-tree data attached to a node through the application's openEntryInWindow call. It
 * uses the main window and tree options of the session behind the selection panel.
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

public class ShowSourceAction extends BaseAction
{
    private AbstractSelectionPanel view;
    private ObjectViewContainer node;

    public ShowSourceAction(AbstractSelectionPanel view, ObjectViewContainer node)
    {
        this.view = view;
        this.node = node;
        putValue(Action.NAME, "Show Source");
        putValue(Action.SMALL_ICON, GuiHelper.loadIcon("source_16.png"));
        // Starts disabled and is never enabled within this class.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        CallNodeData nodeData = node.getNodeData();
        // Without node data the action does nothing. The only difference from ShowBytecodeAction
        // is that this calls openEntryInWindow instead of openEntryInNewWindow.
        if (nodeData != null)
        {
            MainWindow mainWindow = view.getHost().getSession().getMainWindow();
            FrontendApplication.getInstance().openEntryInWindow(mainWindow, nodeData, null, mainWindow.getTreeOptions());
        }
    }
}
