/*
 * Builds the allocation view's context menu: the controller's action goes first at low priority,
 * then a spacer, then the inherited column entries. The view field that populate reads is assigned
 * before init() is called.
 */
package com.zendeno.frontend.allocation.view;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.calltree2.ThreadTreeColumns;

public class AllocationViewSettingsPanel extends ThreadTreeColumns {

    private AllocationView view;

    public AllocationViewSettingsPanel(AllocationView v) {
        super(v, false);
        this.view = v;

        init();
    }

    @Override
    protected void populate(MenuBuilder menuBuilder) {

        menuBuilder.addAction(view.getWalker().getAction(), MenuBuilder.PRIORITY_LOW);
        menuBuilder.addSpacer(MenuBuilder.PRIORITY_LOW);

        super.populate(menuBuilder);

    }
}
