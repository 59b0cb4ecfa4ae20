/*
 * Popup menu for the outlier table. After the base items it adds the view's exceptional-method
 * action, a separator, the calculate and export actions, and a final separator. populate() runs
 * after super(view), so buildMenu can read the view's action getters.
 */
package com.zendeno.frontend.advancedcpu.outlier;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.result.table.TablePopupMenu;

public class OutlierMenu extends TablePopupMenu {

    public OutlierMenu(OutlierDetectionView view) {
        super(view);
        populate();
    }

    @Override
    protected void buildMenu(MenuBuilder popupMenu) {
        super.buildMenu(popupMenu);

        // The view is an OutlierDetectionView here because the constructor only accepts that type.
        OutlierDetectionView view = (OutlierDetectionView)getView();
        popupMenu.addAction(view.getStatisticsMenu(), MenuBuilder.SECONDARY);
        popupMenu.addSeparator(MenuBuilder.SECONDARY);
        popupMenu.addAction(view.getCalculateMenu(), MenuBuilder.SECONDARY);
        popupMenu.addAction(view.getExportMenu(), MenuBuilder.SECONDARY);
        popupMenu.addSeparator(MenuBuilder.SECONDARY);
    }
}
