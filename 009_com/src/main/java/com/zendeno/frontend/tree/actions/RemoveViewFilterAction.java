/*
 * Button action that clears the text filter of a ProfileModel and reloads the view.
 */
package com.zendeno.frontend.tree.actions;

import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.Icons;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.ProfileModel;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RemoveViewFilterAction extends ButtonSpec {
    private ProfileModel view;
    
    public RemoveViewFilterAction(ProfileModel view) {
        this.view = view;
        setActionName(CommonViewsMessages.getString("remove.view.filter.action"));
        putValue(Action.SHORT_DESCRIPTION, CommonViewsMessages.getString("remove.view.filter.description"));
        putValue(Action.SMALL_ICON, Icons.REMOVE_FILTER_ICON);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The text is reset before reloadView so that the reload already sees the cleared filter.
        view.getFilterContent().setFilterText("");
        view.reloadView();
    }
}
