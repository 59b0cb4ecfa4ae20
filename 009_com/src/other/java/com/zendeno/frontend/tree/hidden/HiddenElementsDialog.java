/*
 * List dialog over HiddenNodeKey entries that draws each entry with HiddenNodeRenderer. It allows
 * several separate ranges to be selected at once and turns both sorting and search off. It also
 * keeps the call tree view it was created for, which getCallTreeView returns.
 */
package com.zendeno.frontend.tree.hidden;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.ExtendedList;
import com.welneria.framework.gui.ListSelectionDialog;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.CallTreeView;

import javax.swing.ListSelectionModel;

public class HiddenElementsDialog extends ListSelectionDialog<HiddenNodeKey> {
    private static final int dialogWidth = 500;
    private static final int dialogHeight = 500;

    private CallTreeView callTreeView;

    public HiddenElementsDialog(AppFrame appFrame, CallTreeView callTreeView) {
        super(appFrame, null, CommonViewsMessages.getString("select.hidden.elements.title"),
                FrontendMessages.getMessage("hidden.elements.label"), dialogWidth, dialogHeight);

        this.callTreeView = callTreeView;
    }

    public CallTreeView getCallTreeView() {
        return callTreeView;
    }

    @Override
    protected boolean isSortable() {
        return false;
    }

    @Override
    protected int getSelectionMode() {
        return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
    }

    @Override
    protected void setupComponents() {
        super.setupComponents();

        // The renderer is installed after super.setupComponents, so it applies to the list the
        // superclass has set up. It casts each value to HiddenNodeKey.
        ExtendedList.installRenderer(getList(), new HiddenNodeRenderer());
    }

    @Override
    protected boolean isSearchable() {
        return false;
    }
}
