/*
 * Gives SelectionProvider implementations a no-selection default: every query returns false or
 * null except isAvailable, which returns true, so subclasses override only what they support.
 */
package com.zendeno.frontend.aggregation;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.model.ViewItem;
import com.zendeno.core.request.MergeConfig;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.frontend.views.aggregation.tree.AggregationNode;

public abstract class NullViewDefaults implements SelectionProvider {

    @Override
    public boolean hasSelection()
    {
        return false;
    }

    @Override
    public ViewItem[] getSelectedItems()
    {
        // Returns null rather than an empty array, so callers must check before iterating.
        return null;
    }

    @Override
    public AggregationNode getRowSource()
    {
        return null;
    }

    @Override
    public boolean isMultiSelect()
    {
        return false;
    }

    @Override
    public ProfileScope getAggregationLevel()
    {
        return null;
    }

    @Override
    public AggregationNode getSelectionModel()
    {
        return null;
    }

    @Override
    public boolean isSelectable()
    {
        return false;
    }

    @Override
    public ProfileEvent getRootItem()
    {
        return null;
    }

    @Override
    public ItemInfo getItemInfo()
    {
        return null;
    }

    @Override
    public MergeConfig getFilter()
    {
        return null;
    }

    @Override
    public boolean isAvailable()
    {
        // Reports availability even though nothing can be selected.
        return true;
    }
}
