/*
 * Context menu for the tracer's method tree. populate collects actions from the TracerView and
 * from its MethodTreeTable and adds them in separator-divided groups with priorities from high to
 * last: settings and find, the two frame-backed row actions, previous and next method, export, the
 * view menu, and help.
 */
package com.zendeno.frontend.tracer;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.BaseMenu;

public class MethodTreeContextMenu extends BaseMenu {
    private TracerView tracer;

    public MethodTreeContextMenu(TracerView tracer) {
        this.tracer = tracer;
        // initialize is called only after tracer is assigned, so populate finds the view set if it
        // runs during construction.
        initialize();
    }

    @Override
    protected void populate(MenuBuilder menuBuilder) {
        // The table is fetched each time the menu is populated, so the actions come from whatever
        // table the view holds at that moment.
        MethodTreeTable methodTreeTable = tracer.getTraceTable();
        menuBuilder.addAction(tracer.storeSettings(), MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addAction(tracer.getFindNextAction(), MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(methodTreeTable.getExceptionalAction(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(methodTreeTable.getAddAsExceptionalAction(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(methodTreeTable.getPreviousAction(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(methodTreeTable.getNextAction(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(tracer.getExportPanel(), MenuBuilder.PRIORITY_LOW);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_LOW);
        // The view menu action comes from the plain session type.
        menuBuilder.addAction(tracer.getSession().getViewMenuAction(), MenuBuilder.PRIORITY_LOW);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_LOW);
        // The help action needs the session cast to FrontendFrame, so this menu expects a view
        // hosted in that frame type.
        menuBuilder.addAction(((FrontendFrame) tracer.getSession()).getHelpAction(), MenuBuilder.PRIORITY_LAST);
    }
}
