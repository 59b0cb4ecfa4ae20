/*
 * Menu action for one reference result type in the cumulated incoming view, titled by that type's
 * title and given a spacer icon. Running it sets the type as pending on the view's menu action,
 * then refreshes the host panel.
 */
package com.zendeno.frontend.heapwalker.references2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.comm.c.request.ReferenceResultType;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class ReferenceViewAction extends ToolbarAction {

    final CumulatedInReferencesView owner;
    private ReferenceResultType kind;

    public ReferenceViewAction(CumulatedInReferencesView view, ReferenceResultType referenceResultType) {
        super();
        owner = view;
        this.kind = referenceResultType;
        putValue(Action.NAME, kind.getTitle());
        putValue(Action.SMALL_ICON, FrontendUtil.spacerIcon);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // The pending kind is set before the refresh is requested.
        owner.getMenuAction().setPending(kind);
        owner.getView().refresh();
    }
}
