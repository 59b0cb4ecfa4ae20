/*
 * Edits an allocation sampling interval as a choice between recording every allocation and
 * sampling every n-th one, with a spinner holding n. loadConfig maps a stored interval onto the
 * radio group and spinner, and readConfig turns the selection back into an interval, with 0
 * meaning "all". The spinner and its unit label are passed through bindEnabled with the sample
 * button before being added.
 */
package com.zendeno.frontend.recordingsettings;

import com.welneria.framework.gui.FocusPanel;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.core.jfr.AllocationConfig;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class AllocationSamplingPanel extends FocusPanel {

    public static final String ALLOC_FREQUENCY_SPINNER_NAME = "allocFrequencySpinner";
    private RadioButtonGroup<SamplingMode> samplingModeSelector;
    private JSpinner frequencySpinner;

    public AllocationSamplingPanel() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        // create
        samplingModeSelector = new RadioButtonGroup<>(SamplingMode.values());
        frequencySpinner = HelpText.createNumberSpinner(6, ALLOC_FREQUENCY_SPINNER_NAME);

        // add
        String allocationSamplingNote = FrontendMessages.buildHtml("allocation.sampling.all",
                "Allocation recording creates a significant overhead, so this setting is not recommended unless you need total allocation numbers for debugging purposes.<p>" +
                        "Use the {0} setting with a high value instead. Sampling every n-th object will roughly reduce the recording overhead by a factor of n.</p>")
                .format(SamplingMode.SAMPLE);
        // The ALL button is added with a help note that refers to the SAMPLE mode through its
        // label.
        HelpText.addWithHelp(samplingModeSelector.getButton(SamplingMode.ALL), this, allocationSamplingNote);
        JRadioButton sampleButton = samplingModeSelector.getButton(SamplingMode.SAMPLE);
        add(sampleButton, "split");
        add(SwingLafUtils.bindEnabled(frequencySpinner, sampleButton));
        add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("allocations.unit.label")), sampleButton), "gapleft unrel");
    }

    public void loadConfig(AllocationConfig allocationConfig) {
        // an interval of 0 means that all allocations are recorded, the spinner then shows 10
        int samplingInterval = allocationConfig.getSamplingInterval();
        // For example, interval 0 selects ALL, while interval 50 selects SAMPLE and puts 50 into
        // the spinner; the 10 shown for ALL is ignored by readConfig until the user switches to
        // SAMPLE.
        boolean recordAll = samplingInterval == 0;
        samplingModeSelector.setSelectedValue(recordAll ? SamplingMode.ALL : SamplingMode.SAMPLE);
        frequencySpinner.setValue(recordAll ? 10 : samplingInterval);
    }

    public AllocationConfig readConfig() {
        // Reverses loadConfig: ALL yields 0, SAMPLE yields the spinner value, which the cast
        // expects to be an Integer; loading 50 and reading it back unchanged gives 50 again.
        int samplingInterval = samplingModeSelector.isSelected(SamplingMode.ALL) ? 0 : ((Integer) SwingLafUtils.getSpinnerValue(frequencySpinner)).intValue();
        return new AllocationConfig(samplingInterval);
    }

    /**
     * Swing does not pass setEnabled on to child components, so the radio buttons and spinner are
     * switched here explicitly.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        samplingModeSelector.setButtonsEnabled(enabled);
        frequencySpinner.setEnabled(enabled);
    }

    public void showRecordingRateHelp() {
        SwingLafUtils.applyTitle(this, FrontendMessages.getMessage("recording.rate.title"));
    }

    @Override
    protected JComponent getFocusComponent() {
        // The ALL radio button is the component that receives focus for this panel.
        return samplingModeSelector.getButton(SamplingMode.ALL);
    }

    /**
     * Each label is read from the message bundle when the enum is initialised; toString returns
     * it, which is the text shown for the constant, for example in the help note's format call.
     */
    public enum SamplingMode {
        ALL(FrontendMessages.getMessage("allocation.sampling.type.all")),
        SAMPLE(FrontendMessages.getMessage("allocation.sampling.type.sample"));

        private final String label;

        SamplingMode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
