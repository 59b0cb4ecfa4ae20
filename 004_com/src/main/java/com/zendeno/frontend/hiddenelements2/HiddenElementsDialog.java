/*
 * Shows ColumnEntry items in a list dialog whose entries can be multi-selected but neither
 * reordered nor added. Each entry is drawn by HiddenElementRenderer, titles come from
 * FrontendMessages, and the CallTreeView is kept for callers through getModel.
 */
package com.zendeno.frontend.hiddenelements2;

import com.welneria.framework.gui.ElementListDialog;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.TypedList;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.calltree2.CallTreeView;

import javax.swing.ListSelectionModel;

public class HiddenElementsDialog extends ElementListDialog<ColumnEntry> {

    private static final int WIDTH = 500;
    private static final int HEIGHT = 500;

    private CallTreeView model;

    public HiddenElementsDialog(BaseFrame frame, CallTreeView model) {
        super(frame, null, FrontendMessages.getMessage("select.hidden.elements.title"),
                FrontendMessages.getMessage("hidden.elements.label"), WIDTH, HEIGHT);
        this.model = model;
    }

    public CallTreeView getModel() {
        return model;
    }

    @Override
    protected boolean isReorderable() {
        return false;
    }

    @Override
    protected int getSelectionMode() {
        // Lets the user select several separate ranges of entries at once.
        return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // Replaces the list's default rendering so each entry shows its node's icon and styled
        // text.
        TypedList.setListRenderer(getList(), new HiddenElementRenderer());
    }

    @Override
    protected boolean isAddable() {
        return false;
    }

}
