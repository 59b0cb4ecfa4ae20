/*
 * Hot-spot table whose rows are DiffNode objects: the left entry is the primary delta for the
 * value column and the right entry is the secondary delta for the percentage column. Before the
 * base class filters rows and sums totals, each row is refreshed and told whether to show its
 * signature. A row shows its signature when the settings always ask for it or when another row
 * shares its class name and method name.
 */
package com.zendeno.frontend.results.table;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.view.model.Delta;
import com.zendeno.frontend.view.model.DiffNode;
import com.zendeno.frontend.d.b.grid.NestedTableHost;
import com.zendeno.settings.view.AbstractSignatureSettings;

import java.util.List;

public abstract class HotSpotTableModel extends ProfileTableModel {

    @Override
    public Delta getPrimaryDelta(DiffView row) {
        return ((DiffNode) row).getLeftEntry();
    }

    public CallTreeViewBase getProfileView() {
        // Uses super.getResultsView because getResultsView is overridden to return this method's
        // result; the view must be a CallTreeViewBase.
        return (CallTreeViewBase) super.getResultsView();
    }

    @Override
    public Delta getSecondaryDelta(DiffView row) {
        return ((DiffNode) row).getRightEntry();
    }

    protected HotSpotTableModel(CallTreeViewBase resultsView) {
        super(resultsView);
    }

    @Override
    protected String getNameLabel() {
        return FrontendMessages.getMessage("hotspot.column");
    }

    @Override
    public List<? extends DiffView> getRowsSource() {
        AbstractSignatureSettings setup = getProfileView().getSignatureSettings();
        boolean alwaysSigs = setup.isAlwaysShowSignature();

        // Now that we know all rows, initialize them and determine which need to show their signature
        AggregationLevel aggregationLevel = getProfileView().getScopedModel().getAggregationLevel();
        List<? extends DiffView> rows = getAllRows();
        for (DiffView item : rows) {
            DiffNode row = (DiffNode) item;
            // Every row is refreshed, including rows that super.getRowsSource will then filter
            // out.
            row.refresh(alwaysSigs || hasSameMethod(row, rows), true, aggregationLevel);
        }

        return super.getRowsSource();
    }

    @Override
    public String translateKey(String oldKey) {
        return getProfileView().translateKey(oldKey);
    }

    /**
     * Compares only class name and method name, so two rows for the same method with different
     * parameters both return true. Rows without a stack frame or class reference never match. Each
     * call scans all rows, so the refresh loop in getRowsSource is quadratic in the row count.
     */
    private boolean hasSameMethod(DiffNode row, List<?> rows) {
        MethodDescriptor2 md = row.getContext().getStackFrame(row.getNode());
        if (md == null) {
            return false;
        }
        ClassInfo ci = md.getClassRef();
        if (ci == null) {
            return false;
        }

        for (Object otherItem : rows) {
            DiffNode otherRow = (DiffNode) otherItem;
            if (row == otherRow) {
                continue;
            }
            MethodDescriptor2 otherMd = otherRow.getContext().getStackFrame(otherRow.getNode());
            if (otherMd == null) {
                continue;
            }
            ClassInfo otherCI = otherMd.getClassRef();
            if (otherCI == null) {
                continue;
            }
            if (!otherCI.getClassName().equals(ci.getClassName()) ||
                    !otherMd.getMethodName().equals(md.getMethodName())) {
                continue;
            }

            return true;
        }

        return false;
    }

    @Override
    public String getTableTitle() {
        return SnapshotMessages.getString("hot.spots.column");
    }

    @Override
    public ResultsTableView getResultsView() {
        return getProfileView();
    }

    @Override
    public NestedTableHost getView() {
        return getProfileView();
    }
}
