/*
 * A single-selection list dialog that shows the currently hidden nodes as HiddenNodeKey entries in
 * two columns. Its size is 500 by 500 and it cannot be resized. Each row is drawn by
 * HiddenElementRenderer, which is installed after the inherited components are built.
 */
package com.zendeno.frontend.callstack.hidden;

import com.welneria.framework.gui.BaseFrame;
import com.gui.common.swing.ListSelectionDialog;
import com.zendeno.frontend.calltree.AbstractTreeView;

public class HiddenNodesDialog extends ListSelectionDialog<HiddenNodeKey> {

    private static final String DIALOG_KEY = "zendeno.views.cpu.invocation.showHiddenDialog";

    private static final int DIALOG_WIDTH = 500;
    private static final int DIALOG_HEIGHT = 500;

    private AbstractTreeView controller;

    public HiddenNodesDialog(BaseFrame owner, AbstractTreeView controller) {
        super(owner, null, "Select Hidden Elements to be Shown", "Currently hidden elements:", DIALOG_WIDTH, DIALOG_HEIGHT);
        // The controller is only handed back through getController; nothing else in this dialog
        // uses it.
        this.controller = controller;
    }

    public AbstractTreeView getController() {
        return controller;
    }

    @Override
    protected boolean isMultiSelect() {
        return false;
    }

    @Override
    protected int getColumnCount() {
        return 2;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        getList().setCellRenderer(new HiddenElementRenderer());
    }

    @Override
    protected String getDialogKey() {
        return DIALOG_KEY;
    }

    @Override
    protected boolean isResizable() {
        return false;
    }
}
