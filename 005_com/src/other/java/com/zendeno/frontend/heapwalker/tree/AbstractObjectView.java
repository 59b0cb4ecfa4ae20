/*
 * Base for reference views that belong to an object set tree view. It hands out the owner's
 * selected items as its reference tabs and refreshes by asking the owner to rebuild its nodes. Its
 * default-selected flag is stored in the owner's data source as the details-shown setting.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.zendeno.frontend.references.view.AbstractReferencesView;
import com.zendeno.frontend.graph.tree.Selectable;

import java.util.List;

public abstract class AbstractObjectView extends AbstractReferencesView {
    private ObjectSetTreeView owner;

    public AbstractObjectView(ObjectSetTreeView module) {
        super(module.getHost(), module);
        owner = module;
    }

    protected ObjectSetTreeView getOwner() {
        return owner;
    }

    @Override
    public List<Selectable> getReferenceTabs() {
        return owner.getSelectedItems();
    }

    @Override
    protected void updateView() {
        owner.refreshNodes();
    }

    @Override
    protected boolean isDefaultSelected() {
        return owner.getDataSource().isDetailsShown();
    }

    @Override
    public void setDefaultSelected(boolean filtered) {
        owner.getDataSource().setDetailsShown(filtered);
    }

}
