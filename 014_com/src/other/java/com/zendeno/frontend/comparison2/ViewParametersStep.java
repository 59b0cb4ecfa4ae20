/*
 * Base wizard step for comparison view parameters. Subclasses write their values into a
 * ComparisonInfo through fillInfo, can add command line options and apply settings, and lay out
 * their controls with addParameter. By default no options are added and applySettings succeeds.
 */
package com.zendeno.frontend.comparison2;

import com.zendeno.cli.CliOption;
import com.zendeno.frontend.comparison.model.ComparisonInfo;
import com.zendeno.export.ExportFormat;

import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class ViewParametersStep extends ComparisonWizardStep {
    public static final String AGGREGATION_LEVEL_KEY = "aggregationLevel";
    private static final String CLASS_NAME = ViewParametersStep.class.getName();

    /**
     * Ends with a newline, so any text appended to it starts on a new line.
     */
    protected static final String DESCRIPTION = "Please specify the following parameters that are necessary in order to calculate the snapshot comparison:\n";

    protected ViewParametersStep(AbstractComparison comparison) {
        super(comparison, CLASS_NAME);
        init();
    }

    // Abstract methods *******************************************************************************************************************************************************************************************************************************************************

    public abstract void fillInfo(ComparisonInfo info);

    // Overrides **************************************************************************************************************************************************************************************************************************************************************

    public void addCliOptions(List<CliOption> options) {
    }

    public boolean applySettings(Properties settings, ExportFormat imageFormat) {
        return true;
    }

    @Override
    public String getStepTitle() {
        return "View parameters";
    }

    // Other methods **********************************************************************************************************************************************************************************************************************************************************

    @Override
    protected String getDescription() {
        return "Select view parameters";
    }

    /**
     * Adds one row to a panel through MigLayout constraint strings. A null label adds no JLabel
     * and uses skip instead, so the component still lands in the second column.
     */
    protected void addParameter(String label, JComponent comp, JPanel panel) {
        if(label!=null) {
            panel.add(new JLabel(label+": "));
        }

        // Buttons keep their natural width while other components grow, and combo boxes join the
        // sgy dropdown group so they share one height. For example, a combo box with no label gets
        // "growx,skip,sgy dropdown", while a labelled check box gets an empty constraint.
        StringJoiner joiner = new StringJoiner(",");
        if(!(comp instanceof AbstractButton)) {
            joiner.add("growx");
        }
        if(label==null) {
            joiner.add("skip");
        }
        if(comp instanceof JComboBox) {
            joiner.add("sgy dropdown");
        }

        panel.add(comp, joiner.toString());
    }

}
