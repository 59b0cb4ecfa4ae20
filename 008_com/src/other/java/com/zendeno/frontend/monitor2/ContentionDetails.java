/*
 * Context menu for a contention view's table. It adds the view's record action and a separator,
 * both at PRIORITY_NORMAL + 50, and then lets the base table menu add its own entries.
 */
package com.zendeno.frontend.monitor2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.common.views.table.TablePopupMenu;

public class ContentionDetails extends TablePopupMenu {

    public ContentionDetails(ContentionView view) {
        super(view);
        initialize();
    }

    @Override
    protected void fillMenu(MenuBuilder menuBuilder) {
        menuBuilder.addAction(((ContentionView) getView()).getRecordButton(), MenuBuilder.PRIORITY_NORMAL + 50);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
        super.fillMenu(menuBuilder);
    }
}
