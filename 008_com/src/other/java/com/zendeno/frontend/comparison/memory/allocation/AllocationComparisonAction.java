/*
 * Base Swing action that turns a class or package chosen in a memory view into a preconfigured
 * allocation comparison. When triggered, it warns if the view's object source does not match
 * recorded allocations. It then selects the subclass's comparison in the wizard and copies the
 * view's snapshot pair, class name filter and, for recorded objects, the liveness type. Finally it
 * marks the wizard finished and shows it, so analysis starts as soon as the dialog opens.
 */
package com.zendeno.frontend.comparison.memory.allocation;

import com.zendeno.settings.HelpTopic;
import com.zendeno.chart.options.ObjectSource;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.data.LivenessType;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.ui.memory.MemorySelection;
import com.zendeno.frontend.comparison.ui.memory.MemoryView;
import com.zendeno.frontend.comparison.wizard.ComparisonWizard;
import com.zendeno.frontend.memorycomparison.ClassSelectionComparison;
import com.welneria.framework.gui.BaseAction;

import javax.swing.Action;
import java.awt.event.ActionEvent;
import java.util.List;

public abstract class AllocationComparisonAction extends BaseAction {

    private MemoryView owner;

    public AllocationComparisonAction(MemoryView owner) {
        this.owner = owner;
        // getTitle is called from this constructor before the subclass constructor body runs, so
        // overrides must return a value that does not depend on subclass fields.
        putValue(Action.NAME, "Create " + getTitle() + " Comparison");
        setEnabled(false);
    }

    protected abstract String getTitle();

    protected abstract Class<? extends ClassSelectionComparison> getPageClass();

    protected MemoryView getOwner() {
        return owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MemorySelection memSelection = owner.getSelection();
        // Nothing is done without a class or package selected in the view.
        if (memSelection == null) {
            return;
        }

        ComparisonInfo info = owner.getWindow().getInfo();
        SnapshotComparisonFrame mainWindow = owner.getWindow().getComparisonFrame();

        // warn about configs that are not compatible with allocation snapshots
        ComparisonEntry objectSourceEntry = (ComparisonEntry) info.getEntries().get("objectScope");
        ObjectSource os = (ObjectSource) objectSourceEntry.getValue();
        // An all-objects or heap-snapshot source still goes on to open the wizard. The message
        // only warns that the numbers may not correspond.
        if (os == ObjectSource.ALL_OBJECTS) {
            GuiHelper.showMessageWithSettings(mainWindow.getParentComponent(),
                    "<html><b>Warning:</b> You are viewing an all objects statistics.<br><br>"
                            + "Allocation comparisons only show recorded objects. "
                            + "The numbers in the two comparisons might be unrelated.",
                    2, HelpTopic.RECORDED_OBJECTS_COMPARISON_WARNING);
        } else if (os == ObjectSource.HEAP_SNAPSHOT) {
            GuiHelper.showMessageWithSettings(mainWindow.getParentComponent(),
                    "<html><b>Warning:</b> You are viewing a heap snapshot objects statistics.<br><br>"
                            + "Allocation comparisons show recorded objects. "
                            + "The numbers in the two comparisons will be unrelated.",
                    2, HelpTopic.HEAPWALKER_OBJECTS_COMPARISON_WARNING);
        }

        ComparisonWizard wizard = mainWindow.getRefreshAction().getWizard();
        // The subclass's page class picks which comparison in the chooser is selected and filled
        // in.
        ClassSelectionComparison cscomparison = wizard.findStepOfType(getPageClass());
        wizard.selectComparison(cscomparison);

        List snapshots = info.getSnapshots();
        // The first two snapshots of the current comparison become the pair to compare.
        cscomparison.getSnapshotSelection().setSnapshots((SnapshotFile) snapshots.get(0), (SnapshotFile) snapshots.get(1));
        ComparisonEntry aggregationEntry = (ComparisonEntry) info.getEntries().get("aggregationLevel");
        AggregationLevel aggregationLevel = (AggregationLevel) aggregationEntry.getValue();
        String classNameFilter = memSelection.getClassName();
        // At package level the package name becomes a wildcard, for example "com.foo" becomes
        // "com.foo.*".
        if (aggregationLevel == AggregationLevel.PACKAGE) {
            classNameFilter += ".*";
        }
        cscomparison.getFirstSelection().setName(classNameFilter);

        // The liveness setting is copied only for recorded objects, since the other object sources
        // are not filtered by liveness.
        if (os == ObjectSource.RECORDED_OBJECTS) {
            ComparisonEntry livenessEntry = (ComparisonEntry) info.getEntries().get("livenessType");
            LivenessType lt = (LivenessType) livenessEntry.getValue();
            cscomparison.getSecondSelection().setLivenessType(lt);
        }

        // Marking the wizard finished before showing it makes setVisible run onShow once the
        // window opens, which starts the analysis at once.
        wizard.markFinished();
        wizard.show(mainWindow.getParentComponent());
    }

}
