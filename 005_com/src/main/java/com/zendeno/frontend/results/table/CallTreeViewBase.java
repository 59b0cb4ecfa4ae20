/*
 * Table view whose data comes from a ScopedTableModel: getModel and getDockedParent return that
 * model, its aggregation level decides the view type, and getRows asks it to build the comparison
 * rows for this view. Settings are the signature settings supplied by the subclass.
 */
package com.zendeno.frontend.results.table;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.settings.view.AbstractSignatureSettings;

import java.util.List;

public abstract class CallTreeViewBase extends ResultsTableView {

    public CallTreeViewBase(ScopedTableModel model) {
        super(model);
    }

    public ScopedTableModel getScopedModel() {
        return (ScopedTableModel) super.getModel();
    }

    @Override
    protected AggregationLevel getViewType() {
        return getScopedModel().getAggregationLevel();
    }

    public abstract AbstractSignatureSettings getSignatureSettings();

    /**
     * HotSpotTableModel delegates translateKey here, so this null default is what it returns
     * unless a subclass overrides it.
     */
    public String translateKey(String oldKey) {
        return null;
    }

    @Override
    protected List<? extends DiffView> getRows() {
        return getScopedModel().buildRows(this);
    }

    @Override
    public ViewSettings getSettings() {
        return getSignatureSettings();
    }

    @Override
    public AbstractComparisonView getModel() {
        return getScopedModel();
    }

    @Override
    public ViewPanel getDockedParent() {
        return getScopedModel();
    }
}
