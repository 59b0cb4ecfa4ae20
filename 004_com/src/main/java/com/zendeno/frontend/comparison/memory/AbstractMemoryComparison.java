/*
 * Shared base for allocation comparisons. It adds a class selection page and the options page to
 * the wizard pages, and feeds the allocation data of each loaded snapshot into that selection.
 * Parameters, CLI options and console properties are each built by the superclass first and then
 * extended with the class selection. With a single selection only one selection parameter is
 * written; otherwise one is written for each snapshot. createPages must run before the other
 * methods, since they use the classSelection field it sets.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.backend.console.ConsoleInput;
import com.zendeno.cli.CliOption;
import com.zendeno.core.config.SnapshotFeature;
import com.zendeno.core.config.allocation.AllocationData;
import com.zendeno.core.config.selection.ClassSelection;
import com.zendeno.core.snapshot.LoadedSnapshot;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.parameter.ParameterWriter;
import com.zendeno.frontend.comparison.parameter.SelectionParameter;
import com.zendeno.frontend.comparison.ComparisonPage;

import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

public abstract class AbstractMemoryComparison extends AbstractMemoryComparisonStep {
    /**
     * Parameter ids under which the selections for the first and second snapshot are stored.
     */
    public final static String FIRST_CLASS_SELECTION = "firstClassSelection";
    public final static String SECOND_CLASS_SELECTION = "secondClassSelection";
    private MemoryClassSelection classSelection;

    protected AbstractMemoryComparison(MemoryComparisonWizard wizard) {
        super(wizard);
    }

    @Override
    protected void createPages(List<ComparisonPage> list) {
        super.createPages(list);
        // The superclass call has already created the options step, so getOptions is non-null
        // here, and the options page follows the class selection page.
        classSelection = new MemoryClassSelection(this, supportsSameClass());
        list.add(classSelection);
        list.add(getOptions());
    }

    public MemoryClassSelection getFirstSelection() {
        return classSelection;
    }
    
    /**
     * Passed to the class selection page as its same-class flag; both subclasses shown keep the
     * default of true.
     */
    protected boolean supportsSameClass() {
        return true;
    }

    @Override
    protected void writeParameters(ParameterWriter parameterWriter) {
        super.writeParameters(parameterWriter);

        // Single mode also covers the case where all allocations are chosen. In that mode the
        // first parameter gets the generic label and the command name classSelection; otherwise it
        // is labeled for snapshot 1.
        boolean single = classSelection.isSingleSelection();
        addSelectionParameter(parameterWriter, FIRST_CLASS_SELECTION, classSelection.getSelectedFirst(),
                              single ? FrontendMessages.getMessage("comparison.class.selection.label")
                                     : FrontendMessages.getMessage("class.selection.snapshot.1.parameter.label"),
                              single ? "classSelection" : FIRST_CLASS_SELECTION);
        if (!single) {
            addSelectionParameter(parameterWriter, SECOND_CLASS_SELECTION, classSelection.getSelectedSecond(),
                                  FrontendMessages.getMessage("class.selection.snapshot.2.parameter.label"),
                                  SECOND_CLASS_SELECTION);
        }
    }

    @Override
    public int getFlags() {
        // Adds the lowest bit to the inherited flags.
        return 1 | super.getFlags();
    }

    @Override
    public EnumSet<SnapshotFeature> getProfilingTypes() {
        return SnapshotFeature.ALLOCATION.asSet();
    }

    @Override
    protected void collectCliOptions(List<CliOption> list) {
        super.collectCliOptions(list);
        classSelection.applyArguments(list);
    }

    @Override
    public boolean loadConsoleProperties(Properties prefs, ConsoleInput input) {
        // Short-circuit evaluation: the class selection reads its properties only if the inherited
        // options were valid.
        return super.loadConsoleProperties(prefs, input)
            && classSelection.applyProperties(prefs);
    }

    private void addSelectionParameter(ParameterWriter parameterWriter, String id, ClassSelection selection, 
                                       String label, String commandName) 
    {
        // The selection parameter is put straight into the writer's parameter map under the id,
        // and its two trailing arguments are null.
        SelectionParameter selectionParameter = new SelectionParameter(label, commandName, selection, 
                                            null, null);
        parameterWriter.getParameters().put(id, selectionParameter);
    }

    @Override
    public boolean isSingleSnapshot() {
        // Reported as single-snapshot, yet a second snapshot, when one is loaded, still supplies
        // data for the second selection.
        return true;
    }

    @Override
    public boolean requiresSnapshot() {
        return true;
    }

    @Override
    protected void onSnapshotLoaded(LoadedSnapshot snapshot) {
        super.onSnapshotLoaded(snapshot);
        classSelection.setFirstData(getLoadedTree(snapshot));
    }

    @Override
    protected void onSecondSnapshotLoaded(LoadedSnapshot snapshot) {
        super.onSecondSnapshotLoaded(snapshot);
        classSelection.setSecondData(getLoadedTree(snapshot));
    }

    private AllocationData getLoadedTree(LoadedSnapshot snapshot) {
        // The snapshot is loaded first, so the allocation data is read from a loaded snapshot.
        snapshot.ensureLoaded();
        return snapshot.getAllocationData();
    }

}
