/*
 * Shows the hidden call tree elements, each held as a NodeFilter, in a 500 by 500 list dialog with
 * two buttons and no remove button. Selecting an item is optional. The view the dialog was opened
 * for is kept so callers can reach it through getView.
 */
package com.zendeno.frontend.calltree.filters;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ElementListDialog;
import com.welneria.framework.gui.EnhancedList;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.ui.tree.CallTreeView;

public class HiddenElementsDialog extends ElementListDialog<NodeFilter> {
    private static final int defaultWidth = 500;
    private static final int defaultHeight = 500;

    private CallTreeView view;

    public HiddenElementsDialog(BaseFrame owner, CallTreeView view) {
        super(owner, null, CommonMessages.getString("select.hidden.elements.title"), FrontendMessages.get("hidden.elements.label"), defaultWidth, defaultHeight);
        this.view = view;
    }

    public CallTreeView getView() {
        return view;
    }

    @Override
    protected boolean isSelectionRequired() {
        return false;
    }

    @Override
    protected int getButtonCount() {
        return 2;
    }

    @Override
    protected void initContent() {
        super.initContent();
        // Items are drawn with the hidden node's icon and label instead of the NodeFilter's string
        // form.
        EnhancedList.setRenderer(getList(), new FilterNodeRenderer());
    }

    @Override
    protected boolean hasRemoveButton() {
        return false;
    }
}
