/*
 * A wizard step where the user picks heap or non-heap memory and may narrow the comparison to a
 * single memory pool of that kind. Each memory type has its own SpecialPoolPanel, and only the
 * panel of the selected radio button is enabled and used when saving or loading. Pool names are
 * known only after all snapshots are analyzed. Ticking a pool check box before that asks to run
 * the wizard's analysis, and declining clears both boxes. setPoolSelections later fills or resets
 * the panels and the poolsAnalyzed flag.
 */
package com.zendeno.frontend.comparison.base;

import com.welneria.framework.gui.ConfirmChoice;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.wizard.NamedAction;
import com.welneria.framework.wizard.PhasedDialog;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.comparison.ComparisonStep;
import com.zendeno.frontend.comparison.ComparisonWizard;
import com.zendeno.frontend.comparison.FailOnErrorAction;
import com.zendeno.settings3.ExportFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * This page permits the user to select whether heap or non-heap memory is compared.
 * For either memory type, the user can additionally restrict the comparison to one memory pool.
 */
public class MemoryTypePage extends ComparisonStep {
    /**
     * This property is stored as {@link MemoryType} and specifies the selected memory type. 
     */
    public static final String memoryTypeProperty = "memoryType";
    
    /**
     * This property is stored as <code>String</code> and contains the name of the selected memory pool.
     * It is only present if a memory pool has been selected.
     */
    public static final String memoryPoolProperty = "memoryPool";
    
    private static final String pageName = MemoryTypePage.class.getName();
    /**
     * Command-line option names, distinct from the property names under which values are stored in
     * ComparisonData.
     */
    private static final String memoryTypeOption = "memorytype";
    private static final String memoryPoolOption = "memorypool";
    
    private EnumRadioButtonGroup<MemoryType> memoryTypeSelector;
    /**
     * True only while the pool panels hold names from an analysis. It decides whether checking a
     * pool box first needs an analysis.
     */
    private boolean poolsAnalyzed = false;
    private SpecialPoolPanel heapPoolSelector;
    private SpecialPoolPanel nonHeapPoolSelector;

    public MemoryTypePage(TelemetryComparisonPage comparisonTab) {
        super(comparisonTab, pageName);
        init();
    }

    public void addCommandLineOptions(List<CliOption> options) {
        // The accepted memory type values are built from the MemoryType constants.
        options.add(new CliOption(memoryTypeOption, BasePanel.joinPipe(MemoryType.values()),
                SnapshotMessages.getString("compare.memory.type.help.console")));
        options.add(new CliOption(memoryPoolOption, SnapshotMessages.getString("memory.pool.selection.console")));
    }

    public boolean loadFromProperties(Properties properties, ExportFormat format) {
        // Memory type
        String memoryTypeKey = properties.getProperty(memoryTypeOption, null);
        // A missing option yields HEAP. Only a present but unknown key fails, for example
        // memorytype=Heap, since keys are case-sensitive.
        MemoryType memoryType = MemoryType.fromKey(memoryTypeKey);
        if (memoryType == null) {
            System.err.println("Could not find memory type with name \"" + memoryTypeKey + "\"");
            return false;
        }
        // The type must be selected before the pool is handled, because currentPoolSelector picks
        // the panel from the selected radio button.
        memoryTypeSelector.setSelectedValue(memoryType);
        
        // Memory pool
        // Just accept the selection without checking if it exists at this time
        String poolName = properties.getProperty(memoryPoolOption, null);
        // A missing or empty pool option leaves both panels untouched, so the whole memory type is
        // compared.
        if (poolName != null && poolName.length() > 0) {
            SpecialPoolPanel poolPanel = currentPoolSelector();
            poolPanel.setSpecialPoolSelected(true);
            // The panel is given a one-element list holding just the requested name, so the name
            // can be selected without an analysis. poolsAnalyzed stays false.
            poolPanel.setNames(Collections.singletonList(poolName));
            poolPanel.setSelectedName(poolName);
        }
        return true;
    }

    private SpecialPoolPanel currentPoolSelector() {
        // Any selection other than HEAP, including none, maps to the non-heap panel.
        return memoryTypeSelector.getSelectedValue() == MemoryType.HEAP ? heapPoolSelector : nonHeapPoolSelector;
    }

    public void saveParameters(ComparisonData comparisonData) {
        // Memory type
        MemoryType memoryType = getMemoryType();
        comparisonData.addEntry(memoryTypeProperty, SnapshotMessages.getString("memory.type.index.label"), memoryType);
        
        // Memory pool
        SpecialPoolPanel poolSelector = currentPoolSelector();
        // Only the current type's panel counts; a checked box on the other type's panel is not
        // saved.
        if (poolSelector.isSpecialPoolSelected()) {
            String selected = poolSelector.getSelectedName();
            comparisonData.addEntry(memoryPoolProperty, SnapshotMessages.getString("memory.pool.parameter.label"), selected);
        }
    }
    
    public MemoryType getMemoryType() {
        return memoryTypeSelector.getSelectedValue();
    }
    
    /**
     * This method sets the memory pool selections that the user can choose from.
     * If no pool analysis has been performed, both parameters should be {@code null}.
     * @param heapPools the heap pool names
     * @param nonHeapPools the non-heap pool names
     */
    public void setPoolSelections(LinkedList<String> heapPools, LinkedList<String> nonHeapPools) {
        // Only heapPools decides the branch, so both lists are expected to be null together or
        // non-null together.
        if (heapPools == null) {
            heapPoolSelector.resetItems();
            nonHeapPoolSelector.resetItems();
            poolsAnalyzed = false;
        }
        else {
            heapPoolSelector.setNames(heapPools);
            nonHeapPoolSelector.setNames(nonHeapPools);
            poolsAnalyzed = true;
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (heapPoolSelector.isCheckBox(source) || nonHeapPoolSelector.isCheckBox(source)) {
            // With pool names already known, a check box click only re-syncs the enabled state of
            // both panels.
            if (poolsAnalyzed) {
                heapPoolSelector.updateEnabled();
                nonHeapPoolSelector.updateEnabled();
            }
            else {
                // Without analysis results, the user must agree to analyze all snapshots before a
                // pool can be chosen.
                boolean unAnalyzedProceed = DialogUtil.showEnumDialog(this, analyzeAllAlert,
                        SnapshotMessages.getText("analyze.all.snapshots.memory.pools.message",
                        "All snapshots have to be analyzed in order to " +
                        "determine the suitable memory pools.\n\nDo you wish to proceed?"),
                        ConfirmChoice.PROCEED, ConfirmChoice.CANCEL, JOptionPane.QUESTION_MESSAGE).isProceed();
                if (unAnalyzedProceed) {
                    startPoolAnalysis();
                }
                else {
                    // Declining unchecks both panels, so no pool selection exists without a list
                    // of names.
                    heapPoolSelector.setSpecialPoolSelected(false);
                    nonHeapPoolSelector.setSpecialPoolSelected(false);
                }
            }
        }
        else if (memoryTypeSelector.containsButton(source)) {
            // Switching the memory type enables the matching pool panel and disables the other.
            updatePoolEnabled();
        }
        else {
            super.actionPerformed(e);
        }
    }
    
    private void startPoolAnalysis() {
        ComparisonWizard wizard = getWizard();
        // The listener is attached before runAnalysis, so it is in place for the run started here.
        wizard.addAnalysisListener(new FailOnErrorAction(this));
        
        // analyze all snapshots, then update the enabled state of the pool selectors
        wizard.runAnalysis(this::updatePoolEnabled);
    }

    @Override
    protected NamedAction createValidator() {
        // Requires a valid pool selection for the selected memory type
        return new NamedAction(getName()) {
            @Override
            public boolean validate(PhasedDialog wizard) {
                // checkPool returns true for the type that is not selected, so in effect only the
                // selected type's panel must hold a valid selection. For example, with NON_HEAP
                // selected, an invalid heap panel is ignored.
                return checkPool(MemoryType.HEAP, heapPoolSelector) && checkPool(MemoryType.NON_HEAP, nonHeapPoolSelector);
            }
            
            private boolean checkPool(MemoryType memoryType, SpecialPoolPanel poolSelector) {
                if (memoryTypeSelector.isSelected(memoryType) && !poolSelector.isSelectionValid()) {
                    setErrorMessage(SnapshotMessages.getString("select.memory.pool.alert"));
                    // The error is shown against the combo box of the panel that failed.
                    setErrorComponent(poolSelector.getComboBox());
                    return false;
                }
                else {
                    return true;
                }
            }
        };
    }

    @Override
    public String getStepTitle() {
        return SnapshotMessages.getString("memory.type.index.label");
    }

    @Override
    protected String getChooseLabel() {
        return SnapshotMessages.getString("choose.compared.memory.type.label");
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        memoryTypeSelector = new EnumRadioButtonGroup<>(MemoryType.values());
        heapPoolSelector = new SpecialPoolPanel();
        nonHeapPoolSelector = new SpecialPoolPanel();
    }
    
    @Override
    protected void refresh() {
        super.refresh();
        // Re-syncs the panels' enabled state with the current radio selection whenever the page is
        // refreshed.
        updatePoolEnabled();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        memoryTypeSelector.addActionListener((ActionListener) this);
        // Check box events from both panels arrive in actionPerformed, where isCheckBox tells them
        // apart from the radio button events.
        heapPoolSelector.addCheckListener(this);
        nonHeapPoolSelector.addCheckListener(this);
    }
    
    @Override
    public JPanel createPanel() {
        // prepare the settings panels
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", 
                "[grow]", 
                "[]para[][][][]"));
        
        // add the first label
        String text = SnapshotMessages.getText("comparison.memory.pools", "" +
                "ZendeNo records various memory pools including non-heap memory. " +
                "Only memory pools that exist in all snapshots are shown.\n\n" +
                "Please select what kind of memory should be compared:");
        panel.add(new MessageLabel(text), "growx");
        
        // add the choice between heap and non-heap memory
        panel.add(memoryTypeSelector.getButton(MemoryType.HEAP));
        // Each pool panel is indented by gap under its radio button and stretches to the full
        // width.
        panel.add(heapPoolSelector, "growx, gapleft " + gap);
        panel.add(memoryTypeSelector.getButton(MemoryType.NON_HEAP));
        panel.add(nonHeapPoolSelector, "growx, gapleft " + gap);
        return panel;
    }
    
    private void updatePoolEnabled() {
        // Exactly the panel of the selected type is enabled; with no selection, both are disabled.
        heapPoolSelector.setEnabled(memoryTypeSelector.isSelected(MemoryType.HEAP));
        nonHeapPoolSelector.setEnabled(memoryTypeSelector.isSelected(MemoryType.NON_HEAP));
    }
    
    public boolean hasPoolSelection() {
        // Reports only the current type's panel, in line with saveParameters.
        return currentPoolSelector().isSpecialPoolSelected();
    }
}
