/*
 * Time-axis settings dialog that also lets the user pick a preferred graph style. The time-axis
 * values are kept in the overview telemetry settings. The graph style is read from and written to
 * the VM telemetry settings, a separate object taken from the same session settings. The
 * constructor calls initDialog after super returns.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.SegmentedSelector;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.settings.view.OverviewSettings;
import com.zendeno.settings.view.ProbeSettings;

import javax.swing.JPanel;

public class GraphTypeSettingsView extends TimeAxisSettingsView<FrontendContext> {
    private SegmentedSelector<com.zendeno.settings.option.GraphStyle> graphTypes;

    public GraphTypeSettingsView(FrontendContext frontend) {
        super(frontend);

        initDialog();
    }

    @Override
    protected OverviewSettings getViewSettings() {
        return getSessionSettings().getOverviewTelemetry();
    }

    protected ProbeSettings getGraphTypeSettings() {
        return getSessionSettings().getVmTelemetries();
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();

        graphTypes.setSelectedItem(getGraphTypeSettings().getGraphType());
    }

    @Override
    protected boolean saveSettings() {
        getGraphTypeSettings().setGraphType(graphTypes.getSelectedItem());

        return super.saveSettings();
    }

    @Override
    protected void createControls() {
        super.createControls();

        graphTypes = new SegmentedSelector<>(com.zendeno.settings.option.GraphStyle.values());
    }

    @Override
    protected void addExtraControls(JPanel panel) {
        // Calling super first keeps any controls the superclass adds ahead of this row; in
        // TimeAxisSettingsView the hook adds nothing.
        super.addExtraControls(panel);

        panel.add(HelpText.createLabeledRow("Preferred Graph Type", graphTypes));
    }
}
