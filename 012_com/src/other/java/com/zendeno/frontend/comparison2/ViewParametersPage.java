/*
 * Base page for the view parameters a comparison needs. Subclasses add their rows through
 * addLabeledRow and copy their values into the payload in configure. By default it declares no
 * options and accepts any loaded parameters.
 */
package com.zendeno.frontend.comparison2;

import com.zendeno.frontend.comparison.view.ComparisonPayload;
import com.zendeno.frontend.detail.NameHolder;
import com.zendeno.frontend.view.ExportRequest;

import java.awt.GridBagConstraints;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;

public abstract class ViewParametersPage extends WizardPage {
    /**
     * Public name under which the aggregation level parameter is stored.
     */
    public static final String AGGREGATION_LEVEL_KEY = "aggregationLevel";

    private static final String CLASS_NAME = ViewParametersPage.class.getName();

    protected ViewParametersPage(ComparisonType comparisonType) {
        super(comparisonType, CLASS_NAME);
        init();
    }

    public abstract void configure(ComparisonPayload payload);

    public void addOptions(List<NameHolder> list) {
    }

    public boolean loadParameters(Properties properties, ExportRequest.ExportFormat exportFormat) {
        return true;
    }

    public String getPageName() {
        return "View parameters";
    }

    protected String getTitle() {
        return "Select view parameters";
    }

    protected void layoutComponents(GridBagConstraints c) {
        addText("Please specify the following parameters that are necessary in order to calculate the snapshot comparison:\n", c);
    }

    /**
     * Places an optional label in column 0 and the value component in column 1, which takes the
     * spare width. With null text no label is added and the top inset is set to 0, so the
     * component sits directly under the previous row. Afterwards the saved inset is restored, the
     * row advances, and the span resets to two columns.
     */
    protected void addLabeledRow(String text, JComponent valueComponent, GridBagConstraints c) {
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.WEST;

        int saveTop = c.insets.top;
        if (text != null) {
            c.gridx = 0;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            add(new JLabel(text + ": "), c);
        } else {
            c.insets.top = 0;
        }

        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(valueComponent, c);
        c.gridwidth = 2; // getColumns()
        c.gridx = 0;

        c.gridy++;
        c.insets.top = saveTop;
    }

    protected int getColumns() {
        // Two grid columns, one for labels and one for value components.
        return 2;
    }
}
