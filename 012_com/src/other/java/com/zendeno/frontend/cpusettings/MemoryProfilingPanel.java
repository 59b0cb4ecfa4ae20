/*
 * Swing tab for the memory-profiling options of the selected session: which objects get allocation
 * recording, chosen as an AllocationMode from a radio group, and whether allocation times are
 * recorded. onCreated copies the ProfilingSettings values into the widgets. isInputValid passes
 * each new and old value to the base class change hooks, then writes the new value back. No
 * listeners are attached, so both widgets stay enabled whatever is selected.
 */
package com.zendeno.frontend.cpusettings;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.EnumRadioGroup;
import com.app.ui.LookAndFeelUtils;
import com.app.ui.MessageLabel;
import com.zendeno.core.comm.config.AllocationMode;
import com.zendeno.core.comm.message.ProfilingSettings;
import com.zendeno.frontend.classpath.SettingsEditorBase;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MemoryProfilingPanel extends SettingsEditorBase {

	private static final String memoryKey = "zendeno.sessions.profiling.memory";
	
	/**
	 * Maps each AllocationMode constant to a radio button; getSelectedKey gives the constant whose
	 * button is selected.
	 */
	private EnumRadioGroup<AllocationMode> recordingTypeSelector;
	private JCheckBox recordAllocationTimesCheckBox;
	private MessageLabel allocationTimesNote;
	
	public MemoryProfilingPanel(ProfilingSettingsDialog dialog) {
		super(dialog);
		createComponents();
        layoutComponents();
	}

	/**
	 * Always returns true; acts as the commit step that writes the radio group and check box back
	 * into the selection's ProfilingSettings.
	 */
	public boolean isInputValid() {
		ProfilingSettings profilerConfig = getSettings().getSelection().getProfilerConfig();

		AllocationMode newAllocationMode = recordingTypeSelector.getSelectedKey();
		onEnumChanged(newAllocationMode, profilerConfig.getAllocationMode());
		profilerConfig.setAllocationMode(newAllocationMode);
		
		onBooleanChanged(recordAllocationTimesCheckBox.isSelected(), profilerConfig.isRecordAllocationTimes());
		profilerConfig.setRecordAllocationTimes(recordAllocationTimesCheckBox.isSelected());
		
		return true;
	}

	protected void onCreated() {
		ProfilingSettings profilerConfig = getSettings().getSelection().getProfilerConfig();
		
		recordingTypeSelector.selectKey(profilerConfig.getAllocationMode());
		recordAllocationTimesCheckBox.setSelected(profilerConfig.isRecordAllocationTimes());
	}

	private void createComponents() {
		// Built from AllocationMode.values(), so a button exists for every constant, but the
		// layout places only the three named there.
		recordingTypeSelector = new EnumRadioGroup<AllocationMode>(AllocationMode.values());
				
		recordAllocationTimesCheckBox = new JCheckBox("Record object allocation times");
		allocationTimesNote = new MessageLabel();
		allocationTimesNote.setText("Recording allocations times is required if you would like to use the " +
         "\"Time\" view in the heap walker.\n");
	}
	
	private void layoutComponents() {
		setLayout(new MigLayout("insets 0, wrap, fillx"));
		add(createRecordingTypePanel(), "growx");
		add(createAllocationTimesPanel(), "growx");
		FrontendUtil.enableHelp(this, memoryKey);
	}

	private JPanel createRecordingTypePanel() {
		JPanel panel = LookAndFeelUtils.createTitledPanel("Recording Type");
		// Two columns: the label takes the first, the buttons the second, and "skip" leaves the
		// label column empty on later rows so the three buttons stack under each other.
		panel.setLayout(new MigLayout("insets 0", "[][]", ""));
		
		panel.add(new JLabel("Record allocations of: "), "ay base");
		panel.add(recordingTypeSelector.getButton(AllocationMode.ALL_OBJECTS), "ay base, wrap");
		panel.add(recordingTypeSelector.getButton(AllocationMode.SELECTED_CLASSES), "skip, wrap");
		panel.add(recordingTypeSelector.getButton(AllocationMode.NO_OBJECTS), "skip, wrap");
		
		return panel;
	}

	private JPanel createAllocationTimesPanel() {
		JPanel panel = LookAndFeelUtils.createTitledPanel("Allocation times");
		panel.setLayout(new MigLayout("insets 0, wrap, fillx"));
		panel.add(recordAllocationTimesCheckBox);
		// Indented by checkWidth so the note lines up under the text of the check box rather than
		// its box.
		panel.add(allocationTimesNote, "growx, gapleft " + checkWidth);
		return panel;
	}


}
