/*
 * Builds a menu holding the given GraphPanel's clear, reset and export actions, all at medium
 * priority.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.d.display.InitializableMenu;

public class ComplexityBindings extends InitializableMenu {

    private GraphPanel model;

    public ComplexityBindings(GraphPanel model) {
        // Assigned before initialize(), since populate reads it.
        this.model = model;
        initialize();
    }

    @Override
    protected void populate(MenuBuilder menu) {
        menu.addAction(model.getClearAction(), MenuBuilder.PRIORITY_MEDIUM);
        menu.addAction(model.getResetAction(), MenuBuilder.PRIORITY_MEDIUM);
        menu.addAction(model.getExportAction(), MenuBuilder.PRIORITY_MEDIUM);
    }
}
