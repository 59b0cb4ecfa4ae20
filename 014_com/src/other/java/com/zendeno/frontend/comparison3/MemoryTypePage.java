/*
 * Wizard step where the user picks heap or non-heap memory and, for the chosen type, optionally
 * one special memory pool. Each type has its own pool panel, and only the panel of the selected
 * radio button is enabled. getActivePoolPanel decides which panel feeds settings, comparison info
 * and hasSelectedPool. Pool names are known only after all snapshots were analyzed: setPoolNames
 * fills both panels and records that, and null clears them. Ticking a pool check box before then
 * asks for confirmation and queues an analysis step, after which the panels are refreshed.
 */
package com.zendeno.frontend.comparison3;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.ProceedOption;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.wizard.NamedStep;
import com.welneria.framework.wizard.WizardPanel;
import com.zendeno.cli.CliOption;
import com.zendeno.export.ExportFormat;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.comparison2.AnalyzeSnapshotsStep;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison2.ComparisonWizardStep;
import com.zendeno.frontend.comparison.model.ComparisonInfo;
import com.zendeno.frontend.comparison.model.ParameterValue;
import com.zendeno.frontend.widgets.ExportableView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel for selecting which kind of memory should be analyzed. This is shown only as part of the heap statistics
 * comparison wizard.
 */
public class MemoryTypePage extends ComparisonWizardStep {
	
	/**
	 * Parameter keys for the comparison info, separate from the lowercase CLI option names below.
	 */
	public static final String MEMORY_TYPE_KEY = "memoryType";
	public static final String MEMORY_POOL_KEY = "memoryPool";
	
	private static final String PAGE_ID = MemoryTypePage.class.getName();
	
	private static final String MEMORY_TYPE_OPTION = "memorytype";
	private static final String MEMORY_POOL_OPTION = "memorypool";
	
	private RadioButtonGroup<MemoryType2> memoryTypeSelector;
	/**
	 * True once pool names from an analysis have been set; a pool check box click then needs no
	 * new analysis.
	 */
	private boolean hasPoolSelection = false;
	private SpecialPoolPanel heapPoolPanel;
	private SpecialPoolPanel nonHeapPoolPanel;
	
	public MemoryTypePage(TelemetryComparisonPage owner) {
		super(owner, PAGE_ID);
		
		initialize();
	}

	public void addCliOptions(List<CliOption> options) {
		// Offers the keys of all memory types as the option's values.
		options.add(new CliOption(MEMORY_TYPE_OPTION, ExportableView.joinPipeSeparated(MemoryType2.values()),
			"Type of the memory that should be analyzed. Default is '" + MemoryType2.HEAP.getKey() + "'."));
		
		options.add(new CliOption(MEMORY_POOL_OPTION,
			"If a special memory pool should be analyzed, its name can be specified with this parameter. " +
			"The default is empty, i.e. no special memory pool."));
	}
	
	public boolean applySettings(Properties props, ExportFormat format) {
		String keyStr = props.getProperty(MEMORY_TYPE_OPTION, null);
		// A missing option gives HEAP through fromKey, while an unknown key gives null and fails
		// the whole settings call.
		MemoryType2 memoryType = MemoryType2.fromKey(keyStr);
		if (memoryType == null) {
			System.err.println("Could not find memory type with name \"" + keyStr + "\"");
			return false;
		}
		memoryTypeSelector.setSelected(memoryType);
		
		String memoryPool = props.getProperty(MEMORY_POOL_OPTION, null);
		// An empty string counts as no pool. The memory type is set above first, so
		// getActivePoolPanel picks the panel of the requested type.
		if (memoryPool != null && memoryPool.length() > 0) {
			SpecialPoolPanel poolPanel = getActivePoolPanel();
			poolPanel.setUsed(true);
			// setPoolNames keeps the placeholder at index 0, so the pool lands at index 1 and
			// getSelectedPool returns it once selectPool has chosen it.
			poolPanel.setPoolNames(Collections.singletonList(memoryPool));
			poolPanel.selectPool(memoryPool);
		}
		
		return true;
	}
	
	private SpecialPoolPanel getActivePoolPanel() {
		MemoryType2 memoryType = memoryTypeSelector.getSelected();
		return memoryType == MemoryType2.HEAP ? heapPoolPanel : nonHeapPoolPanel;
	}
	
	public void addToComparisonInfo(ComparisonInfo cInfo) {
		MemoryType2 memType = getMemoryType();

		Map<String, ParameterValue> parameters = cInfo.getParameters();
		parameters.put(MEMORY_TYPE_KEY, new ParameterValue("Memory type", memType));
		
		SpecialPoolPanel poolPanel = getActivePoolPanel();
		// The pool parameter is added only when the check box is ticked; if the placeholder is
		// still chosen its value is null, a state that canProceed rejects in the wizard.
		if (poolPanel.isUsed()) {
			parameters.put(MEMORY_POOL_KEY, new ParameterValue("Memory pool", poolPanel.getSelectedPool()));
		}
	}

	public MemoryType2 getMemoryType() {
		return memoryTypeSelector.getSelected();
	}

	/**
	 * Sets the memory pool names to show in the page. If you pass <b>null</b> for heapPools, the list of memory pools
	 * is cleared.
	 */
	public void setPoolNames(LinkedList<String> heapPools, LinkedList<String> nonHeapPools) {
		// Only heapPools is tested, so a null heapPools clears both panels whatever nonHeapPools
		// holds.
		if (heapPools == null) {
			heapPoolPanel.resetPoolNames();
			nonHeapPoolPanel.resetPoolNames();
			hasPoolSelection = false;
		}
		else {
			heapPoolPanel.setPoolNames(heapPools);
			nonHeapPoolPanel.setPoolNames(nonHeapPools);
			hasPoolSelection = true;
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		
		if (heapPoolPanel.isCheckBoxSource(source) || nonHeapPoolPanel.isCheckBoxSource(source)) {
			if (hasPoolSelection) {
				// the memory pools are already known
				heapPoolPanel.updateEnabled();
				nonHeapPoolPanel.updateEnabled();
			}
			else {
				// we haven't analyzed all the snapshots yet, so let's do that now			
				
				// bring up confirm dialog
				if (!IconLoader.showOptionDialog(this, "Confirm analyze all snapshots",
						"All snapshots have to be analyzed in order to determine the suitable memory pools.\n\n" +
							"Do you wish to proceed?",
						ProceedOption.PROCEED, ProceedOption.CANCEL, JOptionPane.QUESTION_MESSAGE).isProceed()) {
					// On cancel, both check boxes are unticked so that no pool stays requested
					// without known pool names.
					heapPoolPanel.setUsed(false);
					nonHeapPoolPanel.setUsed(false);
					return;
				} else {
					// updateEnabled is not called on this path; the combo box enabling is left to
					// updatePoolPanels, which analyzeAllSnapshots schedules.
					analyzeAllSnapshots();
				}
			}
		} else if (memoryTypeSelector.isSource(source)) {
			updatePoolPanels();
		}
		else {
			super.actionPerformed(e);
		}
	}
	
	private void analyzeAllSnapshots() {
		final ComparisonWizard wizard = getWizard();
		
		// Adds an analysis step to the wizard and schedules updatePoolPanels to run after its
		// tasks, so the panels refresh once analysis is done.
		wizard.addStep(new AnalyzeSnapshotsStep(this));
		wizard.runAfterTasks(this::updatePoolPanels);
	}

	@Override
	protected NamedStep createStep() {
		return new NamedStep(getName()) {
			@Override
			public boolean canProceed (WizardPanel panel) {
				// Both types are checked, but isPoolSelectionValid passes for the unselected type,
				// so only the active panel can block. A ticked check box with the placeholder
				// chosen fails and moves focus to that combo box.
				return isPoolSelectionValid(MemoryType2.HEAP, heapPoolPanel) &&
					isPoolSelectionValid(MemoryType2.NONHEAP, nonHeapPoolPanel);
			}
			
			private boolean isPoolSelectionValid(MemoryType2 memoryType, SpecialPoolPanel poolPanel) {
				if (memoryTypeSelector.isSelected(memoryType)) {
					if (!poolPanel.isPoolValid()) {
						showError("Please select a memory pool.");
						setFocusTarget(poolPanel.getPoolComboBox());
						return false;						
					}
				}
				return true;
			}
		};
	}

	@Override
	public String getTitle() {
		return "Memory type";
	}

	@Override
	protected String getDescription() {
		return "Choose the compared memory type";
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		
		// Creates one radio button per MemoryType2 constant and both pool panels; bindListeners
		// and createPanel use these objects.
		memoryTypeSelector = new RadioButtonGroup<MemoryType2>(MemoryType2.values());
		
		heapPoolPanel = new SpecialPoolPanel();
		nonHeapPoolPanel = new SpecialPoolPanel();
	}

	@Override
	protected void onShow() {
		super.onShow();
		
		// Refreshes the enabled states from the current radio selection each time the step is
		// shown.
		updatePoolPanels();
	}

	@Override
	protected void bindListeners() {
		super.bindListeners();
		
		// Both pool panels report check box clicks to actionPerformed, which tells them apart with
		// isCheckBoxSource.
		memoryTypeSelector.addActionListener((ActionListener) this);
		heapPoolPanel.addUsedListener(this);
		nonHeapPoolPanel.addUsedListener(this);
	}

	@Override
	public JPanel createPanel() {
		// Rows are the text, the heap button, the heap pool panel with no gap above it, the
		// non-heap button, and the non-heap pool panel with no gap above it; both pool panels are
		// indented by gap.
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[]0[][]0[]"));
		String text =
				"ZendeNo records various memory pools including non-heap memory. " +
				"Only memory pools that exist in all snapshots are shown.\n\n" +
				"Please select what kind of memory should be compared:";
		panel.add(new PlainTextArea(text), "growx");
		panel.add(memoryTypeSelector.getButton(MemoryType2.HEAP));
		panel.add(heapPoolPanel, "growx, gapleft " + gap);
		panel.add(memoryTypeSelector.getButton(MemoryType2.NONHEAP));
		panel.add(nonHeapPoolPanel, "growx, gapleft " + gap);
		return panel;
	}
	
	private void updatePoolPanels() {
		// setEnabled on a pool panel also sets its check box and then derives the combo box state,
		// so the panel for the unselected type becomes fully disabled.
		heapPoolPanel.setEnabled(memoryTypeSelector.isSelected(MemoryType2.HEAP));
		nonHeapPoolPanel.setEnabled(memoryTypeSelector.isSelected(MemoryType2.NONHEAP));
	}

	/**
	 * Looks only at the active type's check box; a ticked check box on the other type does not
	 * count.
	 */
	public boolean hasSelectedPool() {
		return getActivePoolPanel().isUsed();
	}
}
