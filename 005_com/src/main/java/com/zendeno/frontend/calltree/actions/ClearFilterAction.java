/*
 * Clears the call tree view's text filter by setting the filter text to an empty string, then asks
 * the owning view to refresh so the unfiltered tree is shown.
 */
package com.zendeno.frontend.calltree.actions;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeView;

import java.awt.event.ActionEvent;

public class ClearFilterAction extends ToolbarAction {
    private CallTreeView owner;

    public ClearFilterAction(CallTreeView owner) {
        this.owner = owner;
        setName4(CommonMessages.getString("remove.view.filter.action"));
        putValue("ShortDescription", CommonMessages.getString("remove.view.filter.description"));
        putValue("SmallIcon", CommonIcons.removeIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.owner.getTree().setFilterText("");
        // The refresh comes after the filter text is reset, so it runs against the empty filter.
        this.owner.refresh3();
    }
}
