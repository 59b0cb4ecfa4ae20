/*
 * Wizard page for choosing heap or non-heap memory and, for that type, optionally a special memory
 * pool. Pool names arrive through setPools after the snapshots are analyzed. Checking a
 * special-pool box before then asks whether to analyze all snapshots; on proceed it queues that
 * analysis, followed by a refresh of the enabled states. The choice can also come from the
 * memorytype and memorypool properties. It is saved into the comparison data under the two public
 * keys, with the pool entry written only when a special pool is used.
 */
package com.zendeno.frontend.comparison.memory3;

import com.welneria.framework.gui.ProceedCancelChoice;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.wizard.SimpleAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison2.ComparisonWizardPage;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.ReportFormat;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MemoryTypeStep extends ComparisonWizardPage
{
    private static final String STEP_ID = MemoryTypeStep.class.getName();
    public static final String MEMORY_TYPE_KEY = "memoryType";
    public static final String MEMORY_POOL_KEY = "memoryPool";
    /**
     * Names of the command-line options read by applyProperties; they differ from the saved-data
     * keys above.
     */
    private static final String MEMORY_TYPE_PROPERTY = "memorytype";
    private static final String MEMORY_POOL_PROPERTY = "memorypool";

    RadioButtonGroup memoryTypeSelector;
    /**
     * True once real pool lists have been set; decides whether checking a special-pool box must
     * first trigger analysis.
     */
    private boolean poolsLoaded = false;
    /**
     * Package-private for MemoryPoolPage, which validates the selector of the chosen type.
     */
    MemoryPoolSelector heapPoolSelector;
    MemoryPoolSelector nonHeapPoolSelector;

    public MemoryTypeStep(StatisticsComparisonStep comparison)
    {
        super(comparison, STEP_ID);
        setupGui();
    }

    public void addPropertyDescriptors(List items)
    {
        items.add(new CliOption(
                MEMORY_TYPE_PROPERTY,
                ExportView.joinPipe(MemoryType2.values()),
                "Type of the memory that should be analyzed. Default is 'heap'."));
        items.add(new CliOption(
                MEMORY_POOL_PROPERTY,
                "If a special memory pool should be analyzed, its name can be specified " +
                        "with this parameter. The default is empty, i.e. no special memory pool."));
    }

    public boolean applyProperties(Properties properties, ReportFormat reportFormat)
    {
        String memoryTypeSpec = properties.getProperty(MEMORY_TYPE_PROPERTY, null);
        // A missing property gives null, which fromKey maps to heap.
        MemoryType2 type = MemoryType2.fromKey(memoryTypeSpec);
        if (type == null)
        {
            System.err.println("Could not find memory type with name \"" + memoryTypeSpec + "\"");
            return false;
        }
        // The type is selected first because getActivePoolSelector reads it below.
        memoryTypeSelector.select(type);

        String specialPool = properties.getProperty(MEMORY_POOL_PROPERTY, null);
        // An empty value means no special pool.
        if (specialPool != null && specialPool.length() > 0)
        {
            MemoryPoolSelector selector = getActivePoolSelector();
            selector.setUseSpecialPool(true);
            // Without snapshot analysis the combo has no names, so the given pool is added as the
            // only entry before it is selected. For example, memorypool=X with memorytype=nonheap
            // checks the non-heap box and selects X.
            selector.setPools(Arrays.asList(new String[]
                    {
                            specialPool
                    }));
            selector.selectPool(specialPool);
        }

        return true;
    }

    private MemoryPoolSelector getActivePoolSelector()
    {
        // Anything other than heap, including no selection, falls to the non-heap selector.
        if ((MemoryType2) memoryTypeSelector.getSelected() == MemoryType2.HEAP)
            return heapPoolSelector;
        else
            return nonHeapPoolSelector;
    }

    public void saveSettings(ComparisonData data)
    {
        // The type entry is always written.
        MemoryType2 type = getMemoryType();
        Map entries = data.getEntries();
        entries.put(MEMORY_TYPE_KEY, new ComparisonEntry("Memory type", type));

        MemoryPoolSelector selector = getActivePoolSelector();
        // The pool value is null when the box is checked but the placeholder is still chosen.
        if (selector.isUseSpecialPool())
            entries.put(MEMORY_POOL_KEY, new ComparisonEntry("Memory pool", selector.getSelectedPool()));
    }

    public MemoryType2 getMemoryType()
    {
        return (MemoryType2) memoryTypeSelector.getSelected();
    }

    public void setPools(LinkedList heapPools, LinkedList nonHeapPools)
    {
        // A null heap list resets both selectors and marks the pools unloaded, whatever the
        // non-heap argument is.
        if (heapPools == null)
        {
            heapPoolSelector.resetPools();
            nonHeapPoolSelector.resetPools();
            poolsLoaded = false;
        }
        else
        {
            heapPoolSelector.setPools(heapPools);
            nonHeapPoolSelector.setPools(nonHeapPools);
            poolsLoaded = true;
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        Object source = actionEvent.getSource();
        if (heapPoolSelector.isSpecialPoolCheckBox(source) || nonHeapPoolSelector.isSpecialPoolCheckBox(source))
        {
            // Pool names are unknown before analysis, so the user is asked before it runs.
            if (!poolsLoaded)
            {
                ProceedCancelChoice answer = (ProceedCancelChoice) FrontendUtil.askEnumOption(
                        this,
                        "All snapshots have to be analyzed in order to determine the suitable memory pools.\n\n" +
                                "Do you wish to proceed?",
                        ProceedCancelChoice.PROCEED,
                        ProceedCancelChoice.CANCEL,
                        3);
                // Cancel unchecks both boxes, so no special pool stays requested without pool
                // names.
                if (!answer.isProceed())
                {
                    heapPoolSelector.setUseSpecialPool(false);
                    nonHeapPoolSelector.setUseSpecialPool(false);
                    return;
                }
                // Enabling the combos is left to MemoryTypeRefreshTask, which runs after the
                // queued analysis.
                analyzeSnapshots();
            }
            else
            {
                // Pools are known, so each combo just follows its check box.
                heapPoolSelector.updateEnabled();
                nonHeapPoolSelector.updateEnabled();
            }
        }
        else
        if (memoryTypeSelector.containsSource(source))
            updatePoolsEnabled();
        else
            super.actionPerformed(actionEvent);
    }

    private void analyzeSnapshots()
    {
        ComparisonWizard wizard = getWizard3();
        // The analysis runs as a wizard action, and the refresh is scheduled to run once the
        // queued actions finish.
        wizard.addAction(new AnalyzeSnapshotsPage(this));
        wizard.runAfterActions(new MemoryTypeRefreshTask(this));
    }

    @Override
    protected SimpleAction getValidator()
    {
        // A validator is returned here with no isRestricted check.
        return new MemoryPoolPage(this, getName());
    }

    @Override
    public String getDescription()
    {
        return "Memory type";
    }

    @Override
    protected String getHeading()
    {
        return "Choose the compared memory type";
    }

    @Override
    protected void initialize()
    {
        super.initialize();
        memoryTypeSelector = new RadioButtonGroup(MemoryType2.values());
        heapPoolSelector = new MemoryPoolSelector();
        nonHeapPoolSelector = new MemoryPoolSelector();
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        // Sets the initial enabled state once the components are laid out.
        updatePoolsEnabled();
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        // All three sources are handled by this page's actionPerformed.
        memoryTypeSelector.addActionListener(this);
        heapPoolSelector.addCheckBoxListener(this);
        nonHeapPoolSelector.addCheckBoxListener(this);
    }

    @Override
    public JPanel createContent()
    {
        // Rows: the text, a paragraph gap, then the heap radio and its selector with no gap
        // between them, then the non-heap radio and its selector the same way.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[]0[][]0[]"));

        panel.add(new WrappingTextLabel(
                "For 1.5+ JVMs, ZendeNo records various memory pools including non-heap memory. " +
                "Only memory pools that exist in all snapshots are shown.\n\n" +
                "Please select what kind of memory should be compared:"),
                "growx");
        panel.add(memoryTypeSelector.getButton(MemoryType2.HEAP));
        // The selector is indented by the inherited radioWidth under its radio button.
        panel.add(heapPoolSelector, "growx, gapleft " + radioWidth);
        panel.add(memoryTypeSelector.getButton(MemoryType2.NONHEAP));
        panel.add(nonHeapPoolSelector, "growx, gapleft " + radioWidth);

        return panel;
    }

    final void updatePoolsEnabled()
    {
        // Setting each selector's enabled state also updates its combo through
        // MemoryPoolSelector.setEnabled.
        heapPoolSelector.setEnabled(memoryTypeSelector.isSelected(MemoryType2.HEAP));
        nonHeapPoolSelector.setEnabled(memoryTypeSelector.isSelected(MemoryType2.NONHEAP));
    }

    public boolean isSpecialPoolUsed()
    {
        // Only the chosen type's selector counts; a checked box for the other type is ignored.
        return getActivePoolSelector().isUseSpecialPool();
    }
}
