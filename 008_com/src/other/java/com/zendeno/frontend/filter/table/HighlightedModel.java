/*
 * Table menu model that, after the standard renderer menu entries, appends the actions of its
 * SelectableView's filter toolbar behind a separator.
 */
package com.zendeno.frontend.filter.table;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.window.common.cardviews.toolbar.ChartToolbar;
import com.zendeno.frontend.window.common.table.TableMenuModel;

/**
 * Table menu model that adds the filter toolbar of its selectable view
 * to the renderer menu.
 *
 * @see SelectableView
 */
public class HighlightedModel extends TableMenuModel {
    public HighlightedModel(SelectableView<?> view) {
        super(view);
        initMenus();
    }

    public HighlightedModel(SelectableView<?> owner, boolean showRights) {
        super(owner, showRights);
        initMenus();
    }

    @Override
    protected void decorateRenderer(MenuBuilder rendererMenu) {
        super.decorateRenderer(rendererMenu);
        ChartToolbar filter = ((SelectableView<?>) getSelectableView()).getFilter();

        // Views built from an AbstractView have no filter toolbar, so nothing is added; the
        // separator and the actions share one priority so they stay together.
        if (filter != null) {
            rendererMenu.addSeparator(MenuBuilder.PRIORITY_LOW + 20);
            rendererMenu.addActions(filter, MenuBuilder.PRIORITY_LOW + 20);
        }
    }
}
