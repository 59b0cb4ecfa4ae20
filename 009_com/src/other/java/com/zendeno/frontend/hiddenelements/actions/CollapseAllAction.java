/*
 * Button action that collapses the whole call tree table in one call, whatever rows are selected.
 */
package com.zendeno.frontend.hiddenelements.actions;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.hiddenelements.CallTreeTable;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CollapseAllAction extends ButtonSpec {

    private CallTreeTable view;

    public CollapseAllAction(CallTreeTable view) {
        this.view = view;
        setActionName(Messages.getString("collapse.all.action"));
        putValue(Action.SMALL_ICON, Resources.COLLAPSE_ALL_ICON);
        putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("collapse.all.nodes.description"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Unlike CollapseAction, this does not go through the selection and acts on the table as a
        // whole.
        view.collapseAll();
    }
}
