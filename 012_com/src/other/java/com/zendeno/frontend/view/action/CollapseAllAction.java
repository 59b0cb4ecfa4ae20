/*
 * Toolbar action that collapses every node of the given tree table in one step by delegating to
 * the table's collapseAll method; it uses the shared spacer icon instead of an image of its own.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.calltracer.NavigableTreeTable;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Collapses all nodes of the tree table.
 */
public class CollapseAllAction extends ToolbarAction{
    private NavigableTreeTable view;

    public CollapseAllAction(NavigableTreeTable view){
        this.view = view;

        this.putValue(Action.NAME, "Collapse all");
        this.putValue(Action.SMALL_ICON, FrontendUtil.spacerIcon);
        this.putValue(Action.SHORT_DESCRIPTION, "Collapse all nodes");
    }

    public void actionPerformed(ActionEvent e){
        view.collapseAll();
    }
}
