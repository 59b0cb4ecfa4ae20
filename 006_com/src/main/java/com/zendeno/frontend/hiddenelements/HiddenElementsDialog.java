/*
 * Selection list dialog listing the call tree elements currently hidden, with several selectable
 * at once, no filter field and entries drawn by HiddenElementRenderer; the call tree view is kept
 * for callers through getCallTreeView.
 */
package com.zendeno.frontend.hiddenelements;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.SelectionListDialog;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;

public class HiddenElementsDialog extends SelectionListDialog {
    private static final String SETTINGS_KEY = "zendeno.views.cpu.invocation.showHiddenDialog";
    private static final int DIALOG_WIDTH = 500;
    private static final int DIALOG_HEIGHT = 500;

    private AbstractCallTreeView elements;

    public HiddenElementsDialog(AppFrame owner, AbstractCallTreeView elements) {
        super(owner, null, "Select Hidden Elements to be Shown", "Currently hidden elements:", DIALOG_WIDTH, DIALOG_HEIGHT);
        this.elements = elements;
    }

    public AbstractCallTreeView getCallTreeView() {
        return this.elements;
    }

    @Override
    protected boolean shouldDisposeOnHide() {
        // Only hidden, not disposed, so the same dialog instance can be shown again.
        return false;
    }

    @Override
    protected int getSelectionMode() {
        return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
    }

    @Override
    protected JComponent createContent() {
        JComponent content = super.createContent();
        // The renderer casts each value to ElementItem, so the list must hold only ElementItem
        // entries.
        getList().setCellRenderer(new HiddenElementRenderer());
        return content;
    }

    @Override
    protected String getHelpKey() {
        return SETTINGS_KEY;
    }

    @Override
    protected boolean hasFilter() {
        return false;
    }
}
