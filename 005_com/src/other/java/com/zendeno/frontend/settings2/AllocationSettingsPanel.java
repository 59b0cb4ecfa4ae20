/*
 * Reusable panel that edits allocation sampling: either record every allocation, or sample every
 * n-th one with n taken from a spinner. setSettings maps an AllocationSettings sampling factor
 * onto the radio buttons and spinner, and getSettings maps them back. A factor of 0 stands for
 * recording all.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.ComponentHelper;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.FocusablePanel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.base.AllocationSettings;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class AllocationSettingsPanel extends FocusablePanel {

	/**
	 * Component name set on the frequency spinner, so the spinner can be referred to by name.
	 */
	public static final String ALLOC_FREQUENCY_SPINNER_NAME = "allocFrequencySpinner";

	private EnumRadioButtonGroup<AllocationSamplingType> typeSelector;
	private JSpinner frequencySpinner;

	public AllocationSettingsPanel() {
		setLayout(new MigLayout("insets 0, wrap", "[grow]"));

		typeSelector = new EnumRadioButtonGroup<>(AllocationSamplingType.values());
		frequencySpinner = ComponentHelper.createSpinner(6, ALLOC_FREQUENCY_SPINNER_NAME);

		ComponentHelper.addWithHelpText(typeSelector.getButton(AllocationSamplingType.ALL), this, FrontendMessages.buildText("allocation.sampling.all", "Allocation recording creates a significant overhead, so this setting is not recommended unless you need total allocation numbers for debugging purposes.<p>Use the {0} setting with a high value instead. Sampling every n-th object will roughly reduce the recording overhead by a factor of n.</p>").format(AllocationSamplingType.SAMPLE));

		// The sample button, spinner and unit label share one row through split. The spinner and
		// label are bound to the sample button through bindEnabled.
		JRadioButton sampleButton = typeSelector.getButton(AllocationSamplingType.SAMPLE);
		add(sampleButton, "split");
		add(SwingLafUtils.bindEnabled(frequencySpinner, sampleButton));
		add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("allocations.unit.label")), sampleButton), "gapleft unrel");
	}

	public void setSettings(AllocationSettings es) {
		// es must not be null, because getSamplingFactor is called on it directly.
		int samplingFactor = es.getSamplingFactor();
		boolean allSelected = samplingFactor == 0;
		typeSelector.setSelected(allSelected ? AllocationSamplingType.ALL : AllocationSamplingType.SAMPLE);
		// A factor of 0 selects ALL and puts 10 into the spinner as a starting value. Any other
		// factor selects SAMPLE and shows that factor; for example, 50 gives SAMPLE with 50 in the
		// spinner.
		frequencySpinner.setValue(allSelected ? 10 : samplingFactor);
	}

	public AllocationSettings getSettings() {
		// ALL always yields 0, whatever the spinner shows; otherwise the spinner value becomes the
		// factor. So setSettings with factor 0 followed by getSettings returns 0 again, not 10.
		int frequency = typeSelector.isSelected(AllocationSamplingType.ALL) ? 0 : (Integer) SwingLafUtils.getSpinnerValue(frequencySpinner);
		return new AllocationSettings(frequency);
	}

	@Override
	public void setEnabled(boolean en) {
		// Disabling a Swing container does not disable its children, so the buttons and the
		// spinner are switched explicitly.
		super.setEnabled(en);
		typeSelector.setButtonsEnabled(en);
		frequencySpinner.setEnabled(en);
	}

	public void showRecordingRateDialog() {
		SwingUtils.showPanelDialog(this, FrontendMessages.getMessage("recording.rate.title"));
	}

	@Override
	protected JComponent getInitialFocusComponent() {
		return typeSelector.getButton(AllocationSamplingType.ALL);
	}

	/**
	 * The two choices offered by the panel. toString returns the localized label, read once when
	 * the enum is initialized.
	 */
	public enum AllocationSamplingType {
		ALL(
				FrontendMessages.getMessage("allocation.sampling.type.all")
		),
		SAMPLE(
				FrontendMessages.getMessage("allocation.sampling.type.sample")
		);

		private final String label;

		AllocationSamplingType(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

}
