/*
 * Turns the selected row of a class comparison into a new allocation comparison. Subclasses supply
 * the label text and the comparison class. actionPerformed reads the source comparison's settings
 * and warns when its object source is not recorded objects. It then selects the matching
 * comparison in the wizard, copies the two snapshots, a class pattern and, for recorded objects,
 * the liveness mode, and reopens the wizard dialog.
 */
package com.zendeno.frontend.comparison.memory.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.chart.options.ObjectSource;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.comparison.memory.ClassComparisonView;
import com.zendeno.frontend.comparison.memory.ClassSummaryRow;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison.memory2.ClassSelectionComparison;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.settings.HelpTopic;

import javax.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.util.List;

public abstract class ComparisonAction extends ToolbarAction
{
    private ClassComparisonView model;

    public ComparisonAction(ClassComparisonView model)
    {
        this.model = model;
        // getComparisonName runs inside this constructor, before any subclass field initializers,
        // so subclass implementations must not read their own fields. The action starts disabled.
        putValue(NAME, "Create " + getComparisonName() + " Comparison");
        setEnabled(false);
    }

    protected abstract String getComparisonName();

    protected abstract Class getComparisonClass();

    protected ClassComparisonView getSizeMode()
    {
        return model;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        ClassSummaryRow row = model.getSelectedClass();
        // With no selected class the action does nothing.
        if (row == null) {
            return;
        }

        ComparisonData data = model.getSelectedItem().getData();
        SnapshotComparisonFrame frame = (SnapshotComparisonFrame) model.getSelectedItem().getSession();
        ObjectSource scope = (ObjectSource) ((ComparisonEntry) data.getEntries().get("objectScope")).getValue();
        // The warnings only inform the user; the action carries on after the message is closed.
        if (scope == ObjectSource.ALL_OBJECTS) {
            FrontendUtil.showMessage(frame.getWindowHandle(),
                    "<html><b>Warning:</b> You are viewing an all objects statistics." +
                            "<br><br>Allocation comparisons only show recorded objects. The numbers in the two " +
                            "comparisons might be unrelated.",
                    JOptionPane.WARNING_MESSAGE,
                    HelpTopic.RECORDED_OBJECTS_COMPARISON_WARNING);
        } else if (scope == ObjectSource.HEAP_SNAPSHOT) {
            FrontendUtil.showMessage(frame.getWindowHandle(),
                    "<html><b>Warning:</b> You are viewing a heap snapshot objects statistics." +
                            "<br><br>Allocation comparisons show recorded objects. The numbers in the two " +
                            "comparisons will be unrelated.",
                    JOptionPane.WARNING_MESSAGE,
                    HelpTopic.HEAPWALKER_OBJECTS_COMPARISON_WARNING);
        }

        ComparisonWizard wizard = frame.getClassView().getComparison();
        // The cast requires the comparison registered for getComparisonClass to be a
        // ClassSelectionComparison.
        ClassSelectionComparison selection = (ClassSelectionComparison) wizard.findComparison(getComparisonClass());
        wizard.selectComparison(selection);

        List items = data.getItems();
        // The first two data items are taken as the first and second snapshots, in that order.
        selection.ensurePages().setSnapshots((SnapshotFile) items.get(0), (SnapshotFile) items.get(1));

        GroupingType type = (GroupingType) ((ComparisonEntry) data.getEntries().get("aggregationLevel")).getValue();
        String pattern = row.getClassName();
        // With package grouping the row name is a package, so a wildcard is appended; for example
        // "a.b" becomes "a.b.*".
        if (type == GroupingType.PACKAGE) {
            pattern += ".*";
        }
        selection.getFirstSelector().createOption(pattern);

        // The liveness mode is copied only for the recorded-objects source, the only source where
        // it applies.
        if (scope == ObjectSource.RECORDED_OBJECTS) {
            ComparisonEntry liveness = (ComparisonEntry) data.getEntries().get("livenessType");
            selection.getSecondSelector().setLivenessMode((LivenessMode) liveness.getValue());
        }

        // The wizard is marked as reopened before its dialog is shown.
        wizard.markReopened();
        wizard.showDialog(frame.getWindowHandle());
    }
}
