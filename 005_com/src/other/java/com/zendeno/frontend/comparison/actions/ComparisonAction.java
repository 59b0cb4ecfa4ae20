/*
 * Base toolbar action that turns a selected allocation row into a preset allocation comparison in
 * the wizard. Subclasses supply the label and the comparison class. actionPerformed reads the
 * object scope, aggregation and liveness entries from the current comparison data and warns when
 * the scope is all objects or a heap snapshot. It then sets the snapshots, class name and liveness
 * on the wizard's comparison and shows the wizard. The action starts disabled, and nothing in this
 * class enables it.
 */
package com.zendeno.frontend.comparison.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.messages.LivenessMode;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.SnapshotFile;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.snapshots.comparison.ComparisonEntry;
import com.zendeno.frontend.allocation.AllocationRow;
import com.zendeno.frontend.allocation.AllocationTableView;
import com.zendeno.frontend.comparison.ComparisonWizard;
import com.zendeno.frontend.comparison.memory.AllocationComparison;
import com.zendeno.settings3.Feature;
import com.zendeno.views.options.ObjectScope;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

public abstract class ComparisonAction extends ToolbarAction
{
    private AllocationTableView tableView;

    public ComparisonAction(AllocationTableView tableView)
    {
        this.tableView = tableView;
        // getLabel is abstract and called from this constructor, so overrides run before the
        // subclass's own fields are initialized and must not depend on them.
        setActionName(getLabel());
        setEnabled(false);
    }

    protected abstract String getLabel();

    protected abstract Class<? extends AllocationComparison> getComparisonClass();

    protected AllocationTableView getContext()
    {
        return tableView;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        AllocationRow row = tableView.getSelectedRow();

        // Without a selected row the action does nothing.
        if (row != null)
        {
            ComparisonData data = tableView.getComparisonView().getData();
            ComparisonFrame comparisonFrame =
                    (ComparisonFrame) tableView.getComparisonView().getOwner();
            // Requires an objects entry in the comparison data; without one, this lookup ends in a
            // NullPointerException.
            ObjectScope objectScope =
                    (ObjectScope) ((ComparisonEntry) data.getEntries().get("objects"))
                            .getEntryValue();

            // The dialog only warns: for both the all objects and the heap snapshot scope, the
            // comparison is still set up and shown afterwards.
            if (objectScope == ObjectScope.ALL_OBJECTS)
                DialogUtil.showMessage(comparisonFrame.getFrame(), SnapshotMessages
                        .getString("data.maybe.not.comparable.alert"), SnapshotMessages
                        .getText("allocation.comparisons.not.comparable.message",
                                "Warning: You are viewing an all objects statistics.\n\n"
                                        + "Allocation comparisons only show recorded objects. "
                                        + "The numbers in the two comparisons might be unrelated."),
                        2, Feature.RECORDED_OBJECTS_COMPARISON_WARNING);
            else if (objectScope == ObjectScope.HEAP_SNAPSHOT)
                DialogUtil.showMessage(
                        comparisonFrame.getFrame(),
                        SnapshotMessages.getString("data.not.comparable.alert"),
                        SnapshotMessages
                                .getText(
                                        "heap.snapshots.not.comparable.message",
                                        "Warning: You are viewing a heap snapshot objects statistics.\n\n"
                                                + "Allocation comparisons show recorded objects. "
                                                + "The numbers in the two comparisons will be unrelated."),
                        2, Feature.HEAPWALKER_OBJECTS_COMPARISON_WARNING);

            ComparisonWizard wizard = comparisonFrame.getContentPanel().getWizard();

            // The wizard returns its comparison of the subclass's class, and that comparison is
            // started before any of its selections are filled in.
            AllocationComparison comparison = wizard.findComparison(getComparisonClass());

            wizard.startComparison(comparison);

            // The first two snapshots of the data become the two sides, so the list must hold at
            // least two entries.
            List list = data.getSnapshots();
            comparison.getSnapshotSelection().setSnapshots((SnapshotFile) list.get(0),
                    (SnapshotFile) list.get(1));

            AggregationLevel aggregation =
                    (AggregationLevel) ((ComparisonEntry) data.getEntries().get(
                            "aggregation")).getEntryValue();
            String rowName = row.getName();
            // Package aggregation turns the row name into a wildcard; for example, a row named
            // com.example becomes com.example.*.
            if (aggregation == AggregationLevel.PACKAGE)
            {
                rowName += ".*";
            }

            comparison.getClassSelection().setClassName(rowName);

            // The liveness mode is read and applied only for the recorded objects scope; other
            // scopes leave the wizard's liveness selection as it was.
            if (objectScope == ObjectScope.RECORDED_OBJECTS)
            {
                LivenessMode livenessMode =
                        (LivenessMode) ((ComparisonEntry) data.getEntries().get(
                                "livenessMode")).getEntryValue();
                comparison.getLivenessSelection().setLivenessMode(livenessMode);
            }
            wizard.markPendingShow();

            wizard.showWizard((Window) comparisonFrame.getFrame());
        }
    }
}
