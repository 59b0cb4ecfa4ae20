/*
 * Chart settings dialog for method distribution that adds a logarithmic value-axis check box to
 * the inherited chart controls and turns off the time scale. The box is created in
 * createComponents and appended after the inherited controls in addControls. It is read from and
 * written to the same MethodDistributionViewSettings object that serves as both chart and session
 * settings.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.view.ChartSettings;
import com.zendeno.config.views.MethodDistributionViewSettings;
import com.zendeno.view.TimeBasedViewSettings;
import com.zendeno.frontend.SessionFrame;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class MethodDistributionSettings extends AbstractChartSettings<SessionFrame> {
    private JCheckBox logarithmicCheckBox;

    public MethodDistributionSettings(SessionFrame f) {
        super(f);
        initDialog();
    }

    @Override
    protected void loadFromConfig() {
        // Inherited values load first, then the check box.
        super.loadFromConfig();
        logarithmicCheckBox.setSelected(getMethodSettings().isLogarithmic());
    }

    @Override
    protected boolean saveToConfig() {
        getMethodSettings().setLogarithmic(logarithmicCheckBox.isSelected());
        // The logarithmic flag is written before the inherited save, and the method returns that
        // save's result unchanged.
        return super.saveToConfig();
    }

    @Override
    protected boolean hasTimeScale() {
        return false;
    }

    protected MethodDistributionViewSettings getMethodSettings() {
        // Looked up on each call, so edits go to whatever object the session configuration
        // currently holds.
        return getSessionFrame().getSessionConf().getMethodDistributionSettings();
    }

    @Override
    protected String getTitleName() {
        return "method distribution";
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        logarithmicCheckBox = new JCheckBox("Logarithmic Display of Invocation Counts");
    }

    @Override
    protected void addControls(JPanel parentPanel) {
        super.addControls(parentPanel);
        parentPanel.add(createValueAxisPanel());
    }

    private JPanel createValueAxisPanel() {
        JPanel panel = createTitledSection("Value Axis");
        panel.add(logarithmicCheckBox);
        return panel;
    }

    @Override
    protected ChartSettings createTimeAxisPanel() {
        return getMethodSettings();
    }

    @Override
    protected TimeBasedViewSettings getSessionSettings() {
        return getMethodSettings();
    }

}
