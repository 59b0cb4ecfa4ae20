/*
 * Popup menu for an MBeanView table. It builds the standard table menu and then appends the view's
 * toolbar action with a separator. When the view has no such action, it leaves the menu unchanged.
 */
package com.zendeno.frontend.k.e.mbeanview;

import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.result.table.BaseTablePanel;
import com.zendeno.frontend.result.table.TablePopupMenu;

public class MBeanViewToolbarAction extends TablePopupMenu {

    public MBeanViewToolbarAction(MBeanView mbeanViewBase) {
        super(mbeanViewBase);
        // initialize runs only after the view has been handed to the base class.
        initialize();
    }

    protected MBeanView getMBeanView() {
        // Reads the table panel from the base class's populate, not the override below, and casts
        // it to MBeanView.
        return (MBeanView)super.populate();
    }

    @Override
    protected void buildMenu(MenuBuilder menuBuilder) {
        super.buildMenu(menuBuilder);

        // append the toolbar action
        ButtonSpec toolbarAction = getMBeanView().getToolbarAction();
        // Same placement as in the view's toolbar: the action, then a separator.
        if (toolbarAction != null) {
            menuBuilder.addAction(toolbarAction, MenuBuilder.PRIORITY_NORMAL);
            menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        }
    }

    @Override
    protected BaseTablePanel populate() {
        return getMBeanView();
    }
}
