/*
 * Lets the user choose between recording every allocation and sampling one allocation in every n,
 * and converts that choice to and from an AllocationSettings whose sampling interval is 0 for
 * record-all. applySettings pushes a settings object into the mode selector and spinner, and
 * getSettings reads them back. The frequency spinner and its trailing label are wrapped with
 * linkEnabled against the sample radio button, so the three controls read as one sentence in a
 * single split row.
 */
package com.zendeno.frontend.config.pages;

import com.welneria.framework.gui.ContentPanel;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.SegmentedSelector;
import com.zendeno.core.request.AllocationSettings;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class AllocationSettingsPanel extends ContentPanel {

    // -----------------------------------------------------------------------
    // Public class members
    // -----------------------------------------------------------------------

    public static final String allocFrequencySpinnerName = "allocFrequencySpinner";

    /**
     * The labels double as radio button text; SAMPLE's trailing space leads into the spinner that
     * follows it in the same row.
     */
    public enum AllocationMode {
        ALL("Record all objects"),
        SAMPLE("Record one sample every ");

        private AllocationMode(String label) {
            this.label = label;
        }
        private String label;

        @Override
        public String toString() {
            return label;
        }
    }


    // -----------------------------------------------------------------------
    // Private members
    // -----------------------------------------------------------------------

    private SegmentedSelector<AllocationMode> modeSelector;
    private JSpinner frequencySpinner;


    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------

    public AllocationSettingsPanel() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        modeSelector = new SegmentedSelector<AllocationMode>(AllocationMode.values());
        frequencySpinner = HelpText.createNumberSpinner(6, allocFrequencySpinnerName);

        // The help text embeds SAMPLE through its toString, so it quotes the same label the user
        // sees on the button.
        HelpText.addWithHelp(modeSelector.getButton(AllocationMode.ALL), 
            this,
            "Allocation recording creates a significant overhead, so this setting is not recommended " +
            "unless you need total allocation numbers for debugging purposes.<p>" +
            "Use the " + AllocationMode.SAMPLE + " setting with a high value instead. Sampling every n-th object will roughly reduce the recording overhead by a factor of n.");

        JRadioButton sampleButton = modeSelector.getButton(AllocationMode.SAMPLE);
        // split keeps the sample button, spinner and allocations label in one MigLayout cell.
        add(sampleButton, "split");
        add(EditorUiUtils.linkEnabled(frequencySpinner, sampleButton));
        add(EditorUiUtils.linkEnabled(new JLabel(" allocations"), sampleButton));
    }
    
    
    // -----------------------------------------------------------------------
    // Other public methods
    // -----------------------------------------------------------------------

    public void applySettings(AllocationSettings settings) {
        // An interval of 0 selects ALL and the spinner falls back to 10; any other value selects
        // SAMPLE and is shown as is, so 50 gives SAMPLE with 50.
        int frequency = settings.getSamplingInterval();
        boolean isAll = frequency == 0;
        modeSelector.setSelectedValue(isAll ? AllocationMode.ALL : AllocationMode.SAMPLE);
        frequencySpinner.setValue(isAll ? 10 : frequency);
    }

    public AllocationSettings getSettings() {
        // Inverse of applySettings: ALL is written as interval 0, otherwise the spinner's Integer
        // value is used, so SAMPLE with 25 yields an interval of 25.
        int frequency = modeSelector.isSelected(AllocationMode.ALL) ? 0 : (Integer) frequencySpinner.getValue();
        return new AllocationSettings(frequency);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // Calling setEnabled on a Swing container does not reach its children, so the selector
        // buttons and the spinner are set explicitly.
        super.setEnabled(enabled);
        modeSelector.setButtonsEnabled(enabled);
        frequencySpinner.setEnabled(enabled);
    }

    public void showHelp() {
        EditorUiUtils.setTitledBorder(this, "Recording Rate");
    }


    // -----------------------------------------------------------------------
    // Overrides in baseclass ContentPanel
    // -----------------------------------------------------------------------

    @Override
    protected JComponent getDefaultFocusComponent() {
        return modeSelector.getButton(AllocationMode.ALL);
    }

}
