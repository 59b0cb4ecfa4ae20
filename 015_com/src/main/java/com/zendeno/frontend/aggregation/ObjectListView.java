/*
 * Non-collapsible aggregate model bound to an AllObjectsView, which it exposes both as its panel
 * and as its tree model owner.
 */
package com.zendeno.frontend.aggregation;

import com.zendeno.frontend.ui.view.table.ViewModelOwner;

public class ObjectListView extends AggregateModel {

    public ObjectListView(AllObjectsView panel, boolean isPackageLevel)
    {
        super(panel, isPackageLevel);
    }

    public AllObjectsView getAllObjectsView()
    {
        // The cast holds because the constructor accepts only an AllObjectsView.
        return (AllObjectsView) super.getPanel();
    }

    @Override
    protected boolean isCollapsible()
    {
        return false;
    }

    @Override
    public AggregationPanel getPanel()
    {
        return getAllObjectsView();
    }

    @Override
    public ViewModelOwner getTreeModel()
    {
        return getAllObjectsView();
    }

}
