/*
 * Provides the wizard page that picks the memory area to compare (heap or non-heap) and,
 * optionally, one special memory pool inside that area. Each area has a radio button with a
 * SpecialPoolPanel indented below it, and only the panel of the selected area is enabled. Pool
 * names are known only after every snapshot has been analyzed. If the user ticks a special-pool
 * check box before setPoolNames has supplied lists, the page asks whether to run that analysis;
 * the analysis is queued through the wizard, and pool enablement is refreshed afterwards. The
 * chosen area and pool go into the comparison properties and can also be set from text properties.
 */
package com.zendeno.frontend.comparison3;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.EnumRadioGroup;
import com.app.ui.MessageDialogs;
import com.zendeno.core.analysis.AnalysisException;
import com.zendeno.frontend.comparison.view.ComparisonProperties;
import com.zendeno.frontend.comparison.view.ComparisonProperty;
import com.zendeno.frontend.comparison2.ComparisonType;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison2.SilentValidator;
import com.zendeno.frontend.comparison2.ValidationCheck;
import com.zendeno.frontend.comparison2.WizardPage;
import com.zendeno.frontend.view.BaseGraphPanel;
import com.zendeno.frontend.view.ExportRequest;
import com.zendeno.frontend.detail.NameHolder;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;

public class MemoryTypeComparison extends WizardPage {

    /**
     * The fully qualified class name, passed to the superclass as this page's name.
     */
    private static final String NAME = MemoryTypeComparison.class.getName();

    /**
     * Keys in the comparison property map; PROPERTY_MEMORY_TYPE and PROPERTY_MEMORY_POOL are the
     * lowercase names read from external Properties.
     */
    public static final String MEMORY_TYPE_KEY = "memoryType";
    public static final String MEMORY_POOL_KEY = "memoryPool";

    private static final String PROPERTY_MEMORY_TYPE = "memorytype";
    private static final String PROPERTY_MEMORY_POOL = "memorypool";


    private EnumRadioGroup<MemoryArea> memoryTypeSelector;
    /**
     * True only after setPoolNames received a non-null heap list; while false, ticking a pool
     * check box asks to analyze the snapshots first.
     */
    private boolean listsApplied = false;
    private SpecialPoolPanel heapPoolSelector;
    private SpecialPoolPanel nonHeapPoolSelector;


    public MemoryTypeComparison(ComparisonPage page) {
            super(page, NAME);
            setup();
    }

    /**
     * Describes the two text parameters that applyProperties understands.
     */
    public void addParameterDescriptions(List<NameHolder> list) {
        list.add(new NameHolder(PROPERTY_MEMORY_TYPE, BaseGraphPanel.enumOptions(MemoryArea.values()),
                "Type of the memory that should be analyzed. Default is 'heap'."));
        list.add(new NameHolder(PROPERTY_MEMORY_POOL,
                "If a special memory pool should be analyzed, its name can be specified with this "
                        + "parameter. The default is empty, i.e. no special memory pool."));
    }

    /**
     * Returns false, with a message on standard error, when the memory type text has no matching
     * MemoryArea. The memory type is applied before the pool, so the pool lands in the panel of
     * the newly selected area.
     */
    public boolean applyProperties(Properties properties, ExportRequest.ExportFormat exportFormat) {
        String memoryTypeName = properties.getProperty(PROPERTY_MEMORY_TYPE, null);
        MemoryArea memoryType = MemoryArea.fromKey(memoryTypeName);
        if (memoryType == null) {
            System.err.println("Could not find memory type with name \"" + memoryTypeName + "\"");
            return false;
        }
        memoryTypeSelector.selectKey(memoryType);

        String memoryPool = properties.getProperty(PROPERTY_MEMORY_POOL, null);
        // An empty or absent pool name leaves the pool panels untouched. A given name P replaces
        // that panel's list with the single entry P and selects it, so no snapshot analysis is
        // needed first.
        if (memoryPool != null && memoryPool.length() > 0) {
            SpecialPoolPanel pool = getActivePoolSelector();
            pool.setUseSpecialPool(true);
            pool.setPoolNames(Arrays.asList(new String[]{memoryPool}));
            pool.selectPool(memoryPool);
        }
        return true;
    }

    /**
     * Only HEAP maps to the heap panel; any other selection goes to the non-heap panel.
     */
    private SpecialPoolPanel getActivePoolSelector() {
        if (memoryTypeSelector.getSelectedKey() == MemoryArea.HEAP) {
            return heapPoolSelector;
        }
        else {
            return nonHeapPoolSelector;
        }
    }

    /**
     * The memory type is always recorded; the pool is recorded only when the special-pool box of
     * the selected area's panel is ticked.
     */
    public void addSnapshotAttributes(ComparisonProperties properties) {
        MemoryArea memoryType = getMemoryType();
        Map map = properties.getMap();
        map.put(MEMORY_TYPE_KEY, new ComparisonProperty("Memory type", memoryType));
        SpecialPoolPanel pool = getActivePoolSelector();
        if (pool.isUseSpecialPool()) {
            map.put(MEMORY_POOL_KEY, new ComparisonProperty("Memory pool", pool.getSelectedPool()));
        }
    }

    public MemoryArea getMemoryType() {
            return memoryTypeSelector.getSelectedKey();
    }

    /**
     * A null heap list is the reset signal: both combos are cleared and the analysis prompt is
     * re-armed, whatever nonHeapPools holds. Otherwise both panels are filled.
     */
    public void setPoolNames(LinkedList<String> heapPools, LinkedList<String> nonHeapPools) {
        if (heapPools == null) {
            heapPoolSelector.resetCombo();
            nonHeapPoolSelector.resetCombo();
            listsApplied = false;
        }
        else {
            heapPoolSelector.setPoolNames(heapPools);
            nonHeapPoolSelector.setPoolNames(nonHeapPools);
            listsApplied = true;
        }
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // A check box on either pool panel triggers the analysis prompt if the pool lists are
        // still missing; once they are present, the check box just updates the combo states.
        if (heapPoolSelector.isEnableBox(source) || nonHeapPoolSelector.isEnableBox(source)) {
            if (!listsApplied) {
                // A result of 0 means the first option of the YES_NO dialog; any other answer
                // unticks both panels so no pool stays chosen without a list.
                if (FrontendUtil.askOption2(this, "All snapshots have to be analyzed in order to determine the suitable memory pools.\n\n"
                        + "Do you wish to proceed?", MessageDialogs.YES_NO_OPTIONS, JOptionPane.QUESTION_MESSAGE) == 0) {
                    startAnalysis();
                }
                else {
                    heapPoolSelector.setUseSpecialPool(false);
                    nonHeapPoolSelector.setUseSpecialPool(false);
                }
            }
            else {
                heapPoolSelector.updateComboState();
                nonHeapPoolSelector.updateComboState();
            }
        }
        else if (memoryTypeSelector.containsButton(source)) {
            updatePoolEnabled();
        }
        else {
            super.actionPerformed(e);
        }
    }

    /**
     * Queues a silent check that runs the comparison's analysis step. If that step fails, the
     * error becomes the page message, but the check still returns true so the wizard goes on. The
     * runnable then syncs pool panel enablement with the selected memory area once the checks have
     * run.
     */
    private void startAnalysis() {
        ComparisonWizard wizard = getWizard();
        wizard.addCheck(new SilentValidator() {
            public boolean validate(ComparisonWizard wizard) {
                try {
                    getComparison(MemoryTypeComparison.this).runAnalysisStep();
                }
                catch (AnalysisException failure) {
                    setMessage("Error analyzing snapshots: " + failure.getMessage());
                }
                return true;
            }
        });
        wizard.runAfterChecks(new Runnable() {
            public void run() {
                MemoryTypeComparison.this.refreshPoolEnabled(MemoryTypeComparison.this);
            }
        });
    }


    /**
     * For each area, the pool panel is validated only when that area's radio button is selected.
     * An invalid selection sets a message, moves focus to the pool combo and fails the check, and
     * the heap check runs before the non-heap one.
     */
    protected ValidationCheck createCheck() {
        return new ValidationCheck(getName()) {
            public boolean validate(ComparisonWizard wizard) {
                return checkSelection(MemoryArea.HEAP, MemoryTypeComparison.this.getHeapPoolSelector(MemoryTypeComparison.this))
                        && checkSelection(MemoryArea.NON_HEAP, MemoryTypeComparison.this.getNonHeapPoolSelector(MemoryTypeComparison.this));
            }

            private boolean checkSelection(MemoryArea memoryType, SpecialPoolPanel pool) {
                if (MemoryTypeComparison.this.getMemoryTypeSelector(MemoryTypeComparison.this).isKeySelected(memoryType)) {
                    if (!pool.isValidSelection()) {
                        setMessage("Please select a memory pool.");
                        setFocusComponent(pool.getPoolCombo());
                        return false;
                    }
                }
                return true;
            }
        };
    }

    public String getPageName() {
        return "Memory type";
    }

    protected String getHelpText() {
        return "Choose the compared memory type";
    }

    /**
     * The radio group and both panels must exist before addListeners and layoutComponents run.
     */
    protected void initComponents() {
        super.initComponents();
        memoryTypeSelector = new EnumRadioGroup<MemoryArea>(MemoryArea.values());
        heapPoolSelector = new SpecialPoolPanel();
        nonHeapPoolSelector = new SpecialPoolPanel();
    }

    /**
     * Makes the initial enablement match the initial radio selection.
     */
    protected void initialize() {
        super.initialize();
        updatePoolEnabled();
    }

    protected void addListeners() {
        super.addListeners();
        memoryTypeSelector.addActionListener(this);
        heapPoolSelector.addCheckBoxListener(this);
        nonHeapPoolSelector.addCheckBoxListener(this);
    }

    /**
     * Writes the description text, then a radio button and an indented pool panel for heap, then
     * the same for non-heap.
     */
    protected void layoutComponents(GridBagConstraints constraints) {
        addDescription("For 1.5+ JVMs, ZendeNo records various memory pools including non-heap memory. Only memory pools that exist "
                + "in all snapshots are shown.\n\nPlease select what kind of memory should be compared:\n", constraints);
        addPoolSelector(constraints, MemoryArea.HEAP, heapPoolSelector);
        addPoolSelector(constraints, MemoryArea.NON_HEAP, nonHeapPoolSelector);
    }

    /**
     * Each call uses two grid rows. The pool panel is indented by INDENT with no top gap, then the
     * left inset is restored and the top inset set to 5 for the next row.
     */
    private void addPoolSelector(GridBagConstraints constraints, MemoryArea memoryType, SpecialPoolPanel pool) {
        constraints.fill = GridBagConstraints.NONE;
        add(memoryTypeSelector.getButton(memoryType), constraints);
        constraints.gridy++;
        constraints.insets.left += INDENT;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets.top = 0;
        add(pool, constraints);
        constraints.insets.top = 5;
        constraints.insets.left -= INDENT;
        constraints.gridy++;
    }

    private void updatePoolEnabled() {
        heapPoolSelector.setEnabled(memoryTypeSelector.isKeySelected(MemoryArea.HEAP));
        nonHeapPoolSelector.setEnabled(memoryTypeSelector.isKeySelected(MemoryArea.NON_HEAP));
    }

    /**
     * True when the selected area's panel has its special-pool box ticked.
     */
    public boolean hasMemoryPool() {
        return getActivePoolSelector().isUseSpecialPool();
    }


    /**
     * Static accessors through which the anonymous check and runnable reach this page's members.
     */
    static ComparisonType getComparison(MemoryTypeComparison memoryTypeComparison) {
        return memoryTypeComparison.getComparisonType();
    }

    static void refreshPoolEnabled(MemoryTypeComparison memoryTypeComparison) {
        memoryTypeComparison.updatePoolEnabled();
    }

    static SpecialPoolPanel getHeapPoolSelector(MemoryTypeComparison memoryTypeComparison) {
        return memoryTypeComparison.heapPoolSelector;
    }

    static SpecialPoolPanel getNonHeapPoolSelector(MemoryTypeComparison memoryTypeComparison) {
        return memoryTypeComparison.nonHeapPoolSelector;
    }

    static EnumRadioGroup<MemoryArea> getMemoryTypeSelector(MemoryTypeComparison memoryTypeComparison) {
        return memoryTypeComparison.memoryTypeSelector;
    }
}
