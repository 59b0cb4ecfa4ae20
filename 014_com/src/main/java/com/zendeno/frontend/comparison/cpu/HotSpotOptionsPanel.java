/*
 * Adds a hot spot options panel, set to times mode, to the standard comparison view parameters.
 * The panel is then wired into every path the view model offers: layout, action listening, command
 * line options, applied settings and the comparison info. The panel exists only after
 * createControls runs, so the other overrides depend on that call having happened first.
 */
package com.zendeno.frontend.comparison.cpu;

import com.zendeno.cli.CliOption;
import com.zendeno.frontend.comparison.model.ComparisonInfo;
import com.zendeno.frontend.comparison.model.ParameterValue;
import com.zendeno.frontend.comparison2.AbstractComparison;
import com.zendeno.frontend.comparison.wizard.view.ViewModel;
import com.zendeno.frontend.views.cpu.hotspots.MeasureMode;
import com.zendeno.frontend.views.cpu.hotspots.OptionsPanel;
import com.zendeno.export.ExportFormat;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

public class HotSpotOptionsPanel extends ViewModel {
    public static final String HOT_SPOT_OPTIONS_KEY = "hotspotOptions";
    private OptionsPanel options;

    public HotSpotOptionsPanel(AbstractComparison step) {
        super(step);
    }

    @Override
    public void fillInfo(ComparisonInfo info) {
        super.fillInfo(info);
        // The panel's current value is stored under HOT_SPOT_OPTIONS_KEY after the base class has
        // added its own parameters.
        info.getParameters().put(HOT_SPOT_OPTIONS_KEY, new ParameterValue("Hot spot options", options.getParameterValue()));
    }

    @Override
    public void addCliOptions(List<CliOption> options) {
        super.addCliOptions(options);
        // The parameter shadows the field, so this.options is needed to reach the panel.
        this.options.addCliOptions(options);
    }

    @Override
    public boolean applySettings(Properties settings, ExportFormat imageFormat) {
        if(!super.applySettings(settings, imageFormat)) {
            return false;
        }
        // This is reached only when the base settings applied, and a failure here also makes the
        // whole call fail.
        if(!options.applySettings(settings)) {
            return false;
        }
        return true;
    }

    @Override
    protected void createControls() {
        super.createControls();
        options = new OptionsPanel(MeasureMode.TIMES);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        options.addActionListener(this);
    }

    @Override
    protected void addExtraComponents(JPanel panel) {
        super.addExtraComponents(panel);
        addParameter("Hot spot options", options, panel);
    }

}
